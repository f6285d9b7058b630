/*
 * Stand-in for the native TTS engine mtts, which cannot be had: a plain engine behind
 * gardanex.aebr.hvttsmod.TTSOperate, built by the Maven build into target/native. It "speaks" a
 * text as 16 kHz mono 16-bit PCM, one short tone per character: its length from the speed, its
 * pitch from the voice and the character.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>

#define RATE 16000

static int inited = 0;
static int language, sex, speed;

static int validParams(int lan, int s, int sp) {
	return lan >= 0 && lan <= 2 && s >= 0 && s <= 1 && sp >= 1 && sp <= 7;
}

JNIEXPORT jboolean JNICALL Java_gardanex_aebr_hvttsmod_TTSOperate_jniInitTTS(JNIEnv *env, jclass cls, jstring res,
		jint lan, jint s, jint sp) {
	if (res == NULL || (*env)->GetStringLength(env, res) == 0 || !validParams(lan, s, sp)) return JNI_FALSE;
	language = lan;
	sex = s;
	speed = sp;
	inited = 1;
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_gardanex_aebr_hvttsmod_TTSOperate_jniUninitTTS(JNIEnv *env, jclass cls) {
	inited = 0;
}

JNIEXPORT jboolean JNICALL Java_gardanex_aebr_hvttsmod_TTSOperate_jniSetTTSParam(JNIEnv *env, jclass cls, jint lan,
		jint s, jint sp) {
	if (!inited || !validParams(lan, s, sp)) return JNI_FALSE;
	language = lan;
	sex = s;
	speed = sp;
	return JNI_TRUE;
}

/* Hands each character's PCM to callbackSynthText after reporting it to callbackSynthProgress;
   stops when callbackSynthText answers 2. */
JNIEXPORT void JNICALL Java_gardanex_aebr_hvttsmod_TTSOperate_jniRenderTxt(JNIEnv *env, jclass cls, jstring text) {
	if (!inited || text == NULL) return;
	jmethodID progress = (*env)->GetStaticMethodID(env, cls, "callbackSynthProgress", "(II)V");
	jmethodID synth = (*env)->GetStaticMethodID(env, cls, "callbackSynthText", "([B)I");
	int len = (*env)->GetStringLength(env, text);
	const jchar *chars = (*env)->GetStringChars(env, text, NULL);
	int samples = RATE * 4 / speed / 5; /* 200 ms at the normal speed 4 */
	double base = sex == 0 ? 440.0 : 220.0;
	jbyteArray block = (*env)->NewByteArray(env, samples * 2);
	unsigned char *pcm = malloc(samples * 2);
	for (int i = 0; i < len; i++) {
		double freq = base * (1.0 + (chars[i] % 12) / 12.0);
		for (int n = 0; n < samples; n++) {
			double fade = n < samples / 10 ? n / (samples / 10.0) : n > samples * 9 / 10 ? (samples - n) / (samples / 10.0) : 1.0;
			short v = (short) (chars[i] == ' ' ? 0 : 8000 * fade * sin(2 * M_PI * freq * n / RATE));
			pcm[2 * n] = v & 0xff;
			pcm[2 * n + 1] = (v >> 8) & 0xff;
		}
		(*env)->SetByteArrayRegion(env, block, 0, samples * 2, (jbyte *) pcm);
		(*env)->CallStaticVoidMethod(env, cls, progress, i, i + 1);
		if ((*env)->CallStaticIntMethod(env, cls, synth, block) == 2 || (*env)->ExceptionCheck(env)) break;
	}
	free(pcm);
	(*env)->ReleaseStringChars(env, text, chars);
}
