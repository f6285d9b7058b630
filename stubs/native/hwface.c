/*
 * Stand-in for the native face engine HWFaceLibSDK, which cannot be had: a plain engine behind
 * com.gardanex.faceRec.FaceCoreHelper, built by the Maven build into target/native. Arguments
 * have the meanings HWFaceLib gives them. A face is the box of bright luma (Y >= 128) on a darker
 * frame, with the eyes at fixed fractions of it; a feature is a 16x16 grid of the face's mean luma
 * and two features compare by the sum of their differences. The feature data is the 16-byte header
 * (user count, three rules), then per user an id, 32-byte name, 32-byte password, template count
 * and the templates, all ints little-endian. The engine's serial-number check stays in force.
 */
#include <jni.h>
#include <math.h>
#include <stdlib.h>
#include <string.h>

#define HW_OK 0
#define HW_FAIL (-1)
#define HW_INVALID_IMG (-2)
#define HW_INVALID_ARG (-3)
#define HW_OUTOFMEMORY (-4)
#define HW_OUTOFRANGE (-5)
#define HW_DETECT_FAIL (-6)
#define HW_NOT_VALID_SERIAL (-8)
#define HW_USER_NOTEXIST (-15)
#define HW_LESSTEMPLATE (-18)

#define GRID 16
#define FEAT_SIZE (GRID * GRID)
#define NAME_LEN 32
#define FACE_INTS 12
#define KEY_INTS 56

typedef struct {
	int id;
	char name[NAME_LEN];
	char password[NAME_LEN];
	int count;
	unsigned char *templates;
} User;

typedef struct {
	int x0, y0, w, h, confidence;
} Box;

static User *users = NULL;
static int userCount = 0;
static int rules[3] = {0, 2, 0}; /* distance, strictness, recognition */
static int serialValid = 0;

/* The serial number would be checked against the maker's list, which a stand-in does not have:
   no serial passes. */
static int checkSerial(const char *serial) {
	(void) serial;
	return 0;
}

static int getInt(const unsigned char *p) {
	return p[0] | (p[1] << 8) | (p[2] << 16) | ((unsigned) p[3] << 24);
}

static void putInt(unsigned char *p, int v) {
	p[0] = v & 0xff; p[1] = (v >> 8) & 0xff; p[2] = (v >> 16) & 0xff; p[3] = (v >> 24) & 0xff;
}

static void freeUsers(void) {
	for (int i = 0; i < userCount; i++) free(users[i].templates);
	free(users);
	users = NULL;
	userCount = 0;
}

static int dataSize(void) {
	int size = 16;
	for (int i = 0; i < userCount; i++) size += 8 + 2 * NAME_LEN + users[i].count * FEAT_SIZE;
	return size;
}

/* Writes the feature data into buf of room bytes; its size, or -1 when it does not fit. */
static int writeData(unsigned char *buf, int room) {
	int size = dataSize();
	if (size > room) return -1;
	putInt(buf, userCount);
	for (int r = 0; r < 3; r++) putInt(buf + 4 + 4 * r, rules[r]);
	unsigned char *p = buf + 16;
	for (int i = 0; i < userCount; i++) {
		putInt(p, users[i].id);
		memcpy(p + 4, users[i].name, NAME_LEN);
		memcpy(p + 4 + NAME_LEN, users[i].password, NAME_LEN);
		putInt(p + 4 + 2 * NAME_LEN, users[i].count);
		memcpy(p + 8 + 2 * NAME_LEN, users[i].templates, users[i].count * FEAT_SIZE);
		p += 8 + 2 * NAME_LEN + users[i].count * FEAT_SIZE;
	}
	return size;
}

/* Writes the data into a Java byte array and its size into sizeOut[0]. */
static int writeDataTo(JNIEnv *env, jbyteArray out, jintArray sizeOut) {
	if (out == NULL || sizeOut == NULL) return HW_INVALID_ARG;
	int room = (*env)->GetArrayLength(env, out);
	unsigned char *buf = (unsigned char *) (*env)->GetByteArrayElements(env, out, NULL);
	int size = writeData(buf, room);
	(*env)->ReleaseByteArrayElements(env, out, (jbyte *) buf, 0);
	if (size < 0) return HW_OUTOFMEMORY;
	jint s = size;
	(*env)->SetIntArrayRegion(env, sizeOut, 0, 1, &s);
	return HW_OK;
}

static int readData(const unsigned char *buf, int len) {
	if (len < 16) return HW_INVALID_ARG;
	int n = getInt(buf);
	for (int r = 0; r < 3; r++) rules[r] = getInt(buf + 4 + 4 * r);
	const unsigned char *p = buf + 16, *end = buf + len;
	users = calloc(n > 0 ? n : 1, sizeof(User));
	for (int i = 0; i < n; i++) {
		if (p + 8 + 2 * NAME_LEN > end) break;
		User *u = &users[userCount];
		u->id = getInt(p);
		memcpy(u->name, p + 4, NAME_LEN);
		memcpy(u->password, p + 4 + NAME_LEN, NAME_LEN);
		u->count = getInt(p + 4 + 2 * NAME_LEN);
		p += 8 + 2 * NAME_LEN;
		if (u->count < 0 || p + u->count * FEAT_SIZE > end) break;
		u->templates = malloc(u->count * FEAT_SIZE + 1);
		memcpy(u->templates, p, u->count * FEAT_SIZE);
		p += u->count * FEAT_SIZE;
		userCount++;
	}
	return HW_OK;
}

static int indexOf(int id) {
	for (int i = 0; i < userCount; i++)
		if (users[i].id == id) return i;
	return -1;
}

static void setName(char *dst, JNIEnv *env, jstring s) {
	memset(dst, 0, NAME_LEN);
	if (s == NULL) return;
	const char *c = (*env)->GetStringUTFChars(env, s, NULL);
	strncpy(dst, c, NAME_LEN - 1);
	(*env)->ReleaseStringUTFChars(env, s, c);
}

static void setInt(JNIEnv *env, jintArray a, int index, int v) {
	if (a != NULL && (*env)->GetArrayLength(env, a) > index) {
		jint x = v;
		(*env)->SetIntArrayRegion(env, a, index, 1, &x);
	}
}

/* The box of bright luma: rows and columns holding at least a tenth of the minimum face size of
   bright pixels. Confidence is the bright share of the box, in percent. */
static int detect(const unsigned char *y, int w, int h, Box *box) {
	int minFace = rules[0] == 1 ? 80 : 40;
	int *rows = calloc(h, sizeof(int)), *cols = calloc(w, sizeof(int));
	int x0 = w, x1 = -1, y0 = h, y1 = -1, bright = 0;
	for (int r = 0; r < h; r++)
		for (int c = 0; c < w; c++)
			if (y[r * w + c] >= 128) { rows[r]++; cols[c]++; }
	for (int r = 0; r < h; r++)
		if (rows[r] >= minFace / 10) { if (r < y0) y0 = r; y1 = r; }
	for (int c = 0; c < w; c++)
		if (cols[c] >= minFace / 10) { if (c < x0) x0 = c; x1 = c; }
	for (int r = y0; r <= y1; r++) bright += rows[r];
	free(rows);
	free(cols);
	if (x1 - x0 + 1 < minFace || y1 - y0 + 1 < minFace) return 0;
	if (x1 - x0 + 1 >= w * 9 / 10 && y1 - y0 + 1 >= h * 9 / 10) return 0; /* a bright frame, no face on it */
	box->x0 = x0; box->y0 = y0; box->w = x1 - x0 + 1; box->h = y1 - y0 + 1;
	box->confidence = (int) (100L * bright / ((long) box->w * box->h));
	return box->confidence >= 50;
}

/* 12-int face record: id, centre col/row, width, height, left eye, right eye, confidence,
   selected, jpg length. */
static void faceRecord(const Box *b, int id, jint *f) {
	f[0] = id; f[1] = b->x0 + b->w / 2; f[2] = b->y0 + b->h / 2; f[3] = b->w; f[4] = b->h;
	f[5] = b->x0 + b->w * 3 / 10; f[6] = b->y0 + b->h * 4 / 10;
	f[7] = b->x0 + b->w * 7 / 10; f[8] = b->y0 + b->h * 4 / 10;
	f[9] = b->confidence; f[10] = 1; f[11] = 0;
}

/* 56-int key points: centre col/row, width, confidence, height, left eye, right eye, nose tip,
   mouth corners; the rest is 0. */
static void keyPoints(const Box *b, jint *k) {
	memset(k, 0, KEY_INTS * sizeof(jint));
	k[0] = b->x0 + b->w / 2; k[1] = b->y0 + b->h / 2; k[2] = b->w; k[3] = b->confidence; k[4] = b->h;
	k[5] = b->x0 + b->w * 3 / 10; k[6] = b->y0 + b->h * 4 / 10;
	k[7] = b->x0 + b->w * 7 / 10; k[8] = b->y0 + b->h * 4 / 10;
	k[9] = b->x0 + b->w / 2; k[10] = b->y0 + b->h * 6 / 10;
	k[11] = b->x0 + b->w * 35 / 100; k[12] = b->y0 + b->h * 8 / 10;
	k[13] = b->x0 + b->w * 65 / 100; k[14] = b->y0 + b->h * 8 / 10;
}

static int boxFromKeys(const jint *k, int w, int h, Box *b) {
	b->w = k[2]; b->h = k[4] > 0 ? k[4] : k[2];
	b->x0 = k[0] - b->w / 2; b->y0 = k[1] - b->h / 2; b->confidence = k[3];
	return b->w > 0 && b->x0 >= 0 && b->y0 >= 0 && b->x0 + b->w <= w && b->y0 + b->h <= h;
}

static void feature(const unsigned char *y, int w, const Box *b, unsigned char *out) {
	for (int gy = 0; gy < GRID; gy++)
		for (int gx = 0; gx < GRID; gx++) {
			int cx0 = b->x0 + gx * b->w / GRID, cx1 = b->x0 + (gx + 1) * b->w / GRID;
			int cy0 = b->y0 + gy * b->h / GRID, cy1 = b->y0 + (gy + 1) * b->h / GRID;
			long sum = 0, n = 0;
			for (int r = cy0; r < (cy1 > cy0 ? cy1 : cy0 + 1); r++)
				for (int c = cx0; c < (cx1 > cx0 ? cx1 : cx0 + 1); c++) { sum += y[r * w + c]; n++; }
			out[gy * GRID + gx] = (unsigned char) (sum / n);
		}
}

static int distance(const unsigned char *a, const unsigned char *b) {
	int d = 0;
	for (int i = 0; i < FEAT_SIZE; i++) d += abs(a[i] - b[i]);
	return d;
}

/* Templates from imgNum NV21 images of w by h, each at a stride of w*h*2 bytes: the face records
   in facePos when detected is 1, else found here and written back to facePos. */
static int templatesFromImages(JNIEnv *env, jbyteArray imgs, int detected, int imgNum, int w, int h,
		jintArray facePos, unsigned char **out) {
	if (imgs == NULL || w <= 0 || h <= 0 || imgNum <= 0) return -1;
	long len = (*env)->GetArrayLength(env, imgs);
	int posLen = facePos == NULL ? 0 : (*env)->GetArrayLength(env, facePos);
	unsigned char *data = (unsigned char *) (*env)->GetByteArrayElements(env, imgs, NULL);
	jint *pos = facePos == NULL ? NULL : (*env)->GetIntArrayElements(env, facePos, NULL);
	*out = malloc(imgNum * FEAT_SIZE);
	int found = 0;
	for (int i = 0; i < imgNum && (long) (i + 1) * w * h <= len; i++) {
		const unsigned char *y = data + (long) i * w * h * 2;
		Box b;
		int ok;
		if (detected && pos != NULL && posLen >= (i + 1) * FACE_INTS) {
			jint k[KEY_INTS] = {0};
			jint *f = pos + i * FACE_INTS;
			k[0] = f[1]; k[1] = f[2]; k[2] = f[3]; k[4] = f[4];
			ok = boxFromKeys(k, w, h, &b);
		} else {
			ok = detect(y, w, h, &b);
			if (ok && pos != NULL && posLen >= (i + 1) * FACE_INTS) faceRecord(&b, i, pos + i * FACE_INTS);
		}
		if (ok) feature(y, w, &b, *out + found++ * FEAT_SIZE);
	}
	(*env)->ReleaseByteArrayElements(env, imgs, (jbyte *) data, JNI_ABORT);
	if (pos != NULL) (*env)->ReleaseIntArrayElements(env, facePos, pos, 0);
	return found;
}

/* Adds a user with the given templates (next free id) and writes the grown data to out; the new
   id goes to newId. */
static int addUser(JNIEnv *env, jstring id, jstring password, unsigned char *templates, int count,
		jintArray newId, jbyteArray out, jintArray outSize) {
	int next = 1;
	for (int i = 0; i < userCount; i++)
		if (users[i].id >= next) next = users[i].id + 1;
	users = realloc(users, (userCount + 1) * sizeof(User));
	User *u = &users[userCount++];
	u->id = next;
	setName(u->name, env, id);
	setName(u->password, env, password);
	u->count = count;
	u->templates = templates;
	int ret = writeDataTo(env, out, outSize);
	if (ret != HW_OK) {
		free(templates);
		userCount--;
		return ret;
	}
	setInt(env, newId, 0, next);
	return HW_OK;
}

#define FN(name) JNICALL Java_com_gardanex_faceRec_FaceCoreHelper_##name

JNIEXPORT jint FN(InitFaceEngine)(JNIEnv *env, jclass cls, jbyteArray data, jint size, jstring serial) {
	freeUsers();
	if (data == NULL || size > (*env)->GetArrayLength(env, data)) return HW_INVALID_ARG;
	const char *s = serial == NULL ? "" : (*env)->GetStringUTFChars(env, serial, NULL);
	serialValid = checkSerial(s);
	if (serial != NULL) (*env)->ReleaseStringUTFChars(env, serial, s);
	jbyte *buf = (*env)->GetByteArrayElements(env, data, NULL);
	int ret = readData((unsigned char *) buf, size);
	(*env)->ReleaseByteArrayElements(env, data, buf, JNI_ABORT);
	return ret;
}

JNIEXPORT jint FN(ReleaseFaceEngine)(JNIEnv *env, jclass cls) {
	freeUsers();
	return HW_OK;
}

JNIEXPORT jint FN(SetFaceDetectionRule)(JNIEnv *env, jclass cls, jint distanceRule, jint strictRule) {
	if (distanceRule < 0 || distanceRule > 1 || strictRule < 0 || strictRule > 3) return HW_INVALID_ARG;
	rules[0] = distanceRule;
	rules[1] = strictRule;
	return HW_OK;
}

JNIEXPORT jint FN(GetCurrentFaceDetectionRule)(JNIEnv *env, jclass cls, jintArray distanceRule, jintArray strictRule) {
	setInt(env, distanceRule, 0, rules[0]);
	setInt(env, strictRule, 0, rules[1]);
	return HW_OK;
}

JNIEXPORT jint FN(SetfaceRecognitionRule)(JNIEnv *env, jclass cls, jint rule) {
	if (rule < 0 || rule > 2) return HW_INVALID_ARG;
	rules[2] = rule;
	return HW_OK;
}

JNIEXPORT jint FN(GetfaceRecognitionRule)(JNIEnv *env, jclass cls, jintArray rule) {
	setInt(env, rule, 0, rules[2]);
	return HW_OK;
}

/* Detects up to maxFace faces (this engine finds one): face records, their number and key points. */
JNIEXPORT jint FN(FaceDetection)(JNIEnv *env, jclass cls, jbyteArray img, jint w, jint h, jintArray facePos,
		jint maxFace, jintArray faceNum, jintArray keyPos) {
	if (img == NULL || (*env)->GetArrayLength(env, img) < w * h) return HW_INVALID_IMG;
	jbyte *y = (*env)->GetByteArrayElements(env, img, NULL);
	Box b;
	int n = maxFace > 0 && detect((unsigned char *) y, w, h, &b);
	(*env)->ReleaseByteArrayElements(env, img, y, JNI_ABORT);
	setInt(env, faceNum, 0, n);
	if (n) {
		jint f[FACE_INTS], k[KEY_INTS];
		faceRecord(&b, 0, f);
		keyPoints(&b, k);
		if (facePos != NULL && (*env)->GetArrayLength(env, facePos) >= FACE_INTS)
			(*env)->SetIntArrayRegion(env, facePos, 0, FACE_INTS, f);
		if (keyPos != NULL && (*env)->GetArrayLength(env, keyPos) >= KEY_INTS)
			(*env)->SetIntArrayRegion(env, keyPos, 0, KEY_INTS, k);
	}
	return HW_OK;
}

JNIEXPORT jint FN(DetectKeyPoints)(JNIEnv *env, jclass cls, jbyteArray img, jint w, jint h, jint maxFace,
		jintArray faceNum, jintArray keyPos) {
	return Java_com_gardanex_faceRec_FaceCoreHelper_FaceDetection(env, cls, img, w, h, NULL, maxFace, faceNum, keyPos);
}

JNIEXPORT jint FN(GetFeatureSize)(JNIEnv *env, jclass cls, jintArray size) {
	setInt(env, size, 0, FEAT_SIZE);
	return HW_OK;
}

JNIEXPORT jint FN(GetFaceFeatureEx)(JNIEnv *env, jclass cls, jbyteArray img, jint w, jint h, jintArray keyPos,
		jbyteArray out) {
	if (img == NULL || keyPos == NULL || out == NULL || (*env)->GetArrayLength(env, keyPos) < 5
			|| (*env)->GetArrayLength(env, out) < FEAT_SIZE || (*env)->GetArrayLength(env, img) < w * h)
		return HW_INVALID_ARG;
	jint k[5];
	Box b;
	(*env)->GetIntArrayRegion(env, keyPos, 0, 5, k);
	if (!boxFromKeys(k, w, h, &b)) return HW_DETECT_FAIL;
	jbyte *y = (*env)->GetByteArrayElements(env, img, NULL);
	unsigned char f[FEAT_SIZE];
	feature((unsigned char *) y, w, &b, f);
	(*env)->ReleaseByteArrayElements(env, img, y, JNI_ABORT);
	(*env)->SetByteArrayRegion(env, out, 0, FEAT_SIZE, (jbyte *) f);
	return HW_OK;
}

JNIEXPORT jint FN(CompareFeature)(JNIEnv *env, jclass cls, jbyteArray a, jbyteArray b, jintArray score) {
	if (a == NULL || b == NULL || (*env)->GetArrayLength(env, a) < FEAT_SIZE || (*env)->GetArrayLength(env, b) < FEAT_SIZE)
		return HW_INVALID_ARG;
	unsigned char fa[FEAT_SIZE], fb[FEAT_SIZE];
	(*env)->GetByteArrayRegion(env, a, 0, FEAT_SIZE, (jbyte *) fa);
	(*env)->GetByteArrayRegion(env, b, 0, FEAT_SIZE, (jbyte *) fb);
	setInt(env, score, 0, distance(fa, fb));
	return HW_OK;
}

JNIEXPORT jint FN(CompareSecondFeature)(JNIEnv *env, jclass cls, jbyteArray a, jbyteArray b, jintArray score) {
	return Java_com_gardanex_faceRec_FaceCoreHelper_CompareFeature(env, cls, a, b, score);
}

/* Recognises the face of keyPos against every template: the closest user's id and the distance. */
JNIEXPORT jint FN(FaceRecognition)(JNIEnv *env, jclass cls, jbyteArray img, jint w, jint h, jintArray keyPos,
		jintArray id, jintArray score, jintArray templateIndex, jbyteArray data, jintArray dataSize) {
	if (!serialValid) return HW_NOT_VALID_SERIAL;
	jbyteArray f = (*env)->NewByteArray(env, FEAT_SIZE);
	int ret = Java_com_gardanex_faceRec_FaceCoreHelper_GetFaceFeatureEx(env, cls, img, w, h, keyPos, f);
	int best = -1, bestDist = 0, bestTemplate = -1;
	if (ret == HW_OK) {
		unsigned char face[FEAT_SIZE];
		(*env)->GetByteArrayRegion(env, f, 0, FEAT_SIZE, (jbyte *) face);
		for (int i = 0; i < userCount; i++)
			for (int t = 0; t < users[i].count; t++) {
				int d = distance(face, users[i].templates + t * FEAT_SIZE);
				if (best < 0 || d < bestDist) { best = i; bestDist = d; bestTemplate = t; }
			}
	}
	setInt(env, id, 0, best < 0 || bestDist > 8000 ? -1 : users[best].id);
	setInt(env, score, 0, best < 0 ? -1 : bestDist);
	setInt(env, templateIndex, 0, bestTemplate);
	return ret == HW_OK ? 1 : ret;
}

JNIEXPORT jint FN(AddUserWithFeatures)(JNIEnv *env, jclass cls, jbyteArray features, jstring id, jstring password,
		jint num, jintArray newId, jbyteArray out, jintArray outSize) {
	setInt(env, newId, 0, -1);
	if (features == NULL || num <= 0 || (*env)->GetArrayLength(env, features) < num * FEAT_SIZE) return HW_INVALID_ARG;
	unsigned char *t = malloc(num * FEAT_SIZE);
	(*env)->GetByteArrayRegion(env, features, 0, num * FEAT_SIZE, (jbyte *) t);
	return addUser(env, id, password, t, num, newId, out, outSize);
}

JNIEXPORT jint FN(AddNewUser)(JNIEnv *env, jclass cls, jbyteArray imgs, jint detected, jint imgNum, jint w, jint h,
		jintArray keyPos, jintArray facePos, jstring id, jstring password, jint templateNum, jintArray newId,
		jbyteArray out, jintArray outSize) {
	setInt(env, newId, 0, -1);
	unsigned char *t;
	int found = templatesFromImages(env, imgs, detected, imgNum, w, h, facePos, &t);
	if (found < 0) return HW_INVALID_IMG;
	if (found < templateNum || found == 0) {
		free(t);
		return HW_LESSTEMPLATE;
	}
	return addUser(env, id, password, t, templateNum > 0 ? templateNum : found, newId, out, outSize);
}

/* Adds one template to user id from an ARGB image: the face record of the image and the grown data. */
JNIEXPORT jint FN(AddPlusTemplate)(JNIEnv *env, jclass cls, jintArray argb, jint w, jint h, jint id,
		jintArray facePos, jbyteArray out, jintArray outSize) {
	int index = indexOf(id);
	if (index < 0) return HW_USER_NOTEXIST;
	if (argb == NULL || (*env)->GetArrayLength(env, argb) < w * h) return HW_INVALID_IMG;
	jint *px = (*env)->GetIntArrayElements(env, argb, NULL);
	unsigned char *y = malloc((long) w * h);
	for (long i = 0; i < (long) w * h; i++)
		y[i] = (77 * ((px[i] >> 16) & 0xff) + 150 * ((px[i] >> 8) & 0xff) + 29 * (px[i] & 0xff)) >> 8;
	(*env)->ReleaseIntArrayElements(env, argb, px, JNI_ABORT);
	Box b;
	if (!detect(y, w, h, &b)) {
		free(y);
		return HW_DETECT_FAIL;
	}
	User *u = &users[index];
	u->templates = realloc(u->templates, (u->count + 1) * FEAT_SIZE);
	feature(y, w, &b, u->templates + u->count * FEAT_SIZE);
	free(y);
	u->count++;
	int ret = writeDataTo(env, out, outSize);
	if (ret != HW_OK) {
		u->count--;
		return ret;
	}
	jint f[FACE_INTS];
	faceRecord(&b, id, f);
	if (facePos != NULL && (*env)->GetArrayLength(env, facePos) >= FACE_INTS)
		(*env)->SetIntArrayRegion(env, facePos, 0, FACE_INTS, f);
	return HW_OK;
}

JNIEXPORT jint FN(GetUserIDCount)(JNIEnv *env, jclass cls, jintArray count) {
	setInt(env, count, 0, userCount);
	return HW_OK;
}

JNIEXPORT jint FN(GetUserIDbyIndex)(JNIEnv *env, jclass cls, jint index, jintArray id) {
	if (index < 0 || index >= userCount) return HW_OUTOFRANGE;
	setInt(env, id, 0, users[index].id);
	return HW_OK;
}

JNIEXPORT jint FN(GetIndexbyUserID)(JNIEnv *env, jclass cls, jint id, jintArray index) {
	int i = indexOf(id);
	if (i < 0) return HW_USER_NOTEXIST;
	setInt(env, index, 0, i);
	return HW_OK;
}

/* The user's name, password and template count; the saved pictures are HWFaceLib's part. */
static int userInfo(JNIEnv *env, int index, jintArray imgNum, jbyteArray name, jbyteArray password) {
	if (index < 0 || index >= userCount) return HW_USER_NOTEXIST;
	setInt(env, imgNum, 0, users[index].count);
	if (name != NULL && (*env)->GetArrayLength(env, name) >= NAME_LEN)
		(*env)->SetByteArrayRegion(env, name, 0, NAME_LEN, (jbyte *) users[index].name);
	if (password != NULL && (*env)->GetArrayLength(env, password) >= NAME_LEN)
		(*env)->SetByteArrayRegion(env, password, 0, NAME_LEN, (jbyte *) users[index].password);
	return HW_OK;
}

JNIEXPORT jint FN(GetUserInfobyID)(JNIEnv *env, jclass cls, jint id, jbyteArray imgs, jintArray imgNum, jintArray w,
		jintArray h, jintArray facePos, jbyteArray name, jbyteArray password, jintArray index) {
	int i = indexOf(id);
	setInt(env, index, 0, i);
	return userInfo(env, i, imgNum, name, password);
}

JNIEXPORT jint FN(GetUserInfobyIndex)(JNIEnv *env, jclass cls, jint index, jbyteArray imgs, jintArray imgNum,
		jintArray w, jintArray h, jintArray facePos, jbyteArray name, jbyteArray password, jintArray id) {
	int ret = userInfo(env, index, imgNum, name, password);
	setInt(env, id, 0, ret == HW_OK ? users[index].id : -1);
	return ret;
}

/* Replaces the user's templates, id text and password, and rewrites the data in place. */
JNIEXPORT jint FN(UpdateUserInfobyID)(JNIEnv *env, jclass cls, jint id, jbyteArray imgs, jint detected, jint imgNum,
		jint w, jint h, jintArray facePos, jstring newId, jstring password, jbyteArray data, jintArray dataSize) {
	int index = indexOf(id);
	if (index < 0) return HW_USER_NOTEXIST;
	unsigned char *t;
	int found = templatesFromImages(env, imgs, detected, imgNum, w, h, facePos, &t);
	if (found <= 0) {
		if (found == 0) free(t);
		return found < 0 ? HW_INVALID_IMG : HW_LESSTEMPLATE;
	}
	User old = users[index];
	users[index].templates = t;
	users[index].count = found;
	setName(users[index].name, env, newId);
	setName(users[index].password, env, password);
	int ret = writeDataTo(env, data, dataSize);
	if (ret != HW_OK) {
		free(t);
		users[index] = old;
		return ret;
	}
	free(old.templates);
	return HW_OK;
}

JNIEXPORT jint FN(RemoveUserbyID)(JNIEnv *env, jclass cls, jint id, jbyteArray data, jintArray dataSize) {
	int index = indexOf(id);
	if (index < 0) return HW_USER_NOTEXIST;
	free(users[index].templates);
	memmove(users + index, users + index + 1, (userCount - index - 1) * sizeof(User));
	userCount--;
	return writeDataTo(env, data, dataSize);
}

/* Copies a rectW by rectH NV21 region at (left, top) out of the w by h frame starting at offset. */
JNIEXPORT jint FN(CropYUVNV21)(JNIEnv *env, jclass cls, jbyteArray src, jint offset, jint w, jint h, jint rectW,
		jint rectH, jint top, jint left, jbyteArray dst) {
	if (src == NULL || dst == NULL) return HW_INVALID_ARG;
	left &= ~1;
	top &= ~1;
	if (rectW <= 0 || rectH <= 0 || left < 0 || top < 0 || left + rectW > w || top + rectH > h
			|| (long) offset + (long) w * h * 3 / 2 > (*env)->GetArrayLength(env, src)
			|| (long) rectW * rectH * 3 / 2 > (*env)->GetArrayLength(env, dst))
		return HW_INVALID_ARG;
	jbyte *s = (*env)->GetByteArrayElements(env, src, NULL);
	jbyte *d = (*env)->GetByteArrayElements(env, dst, NULL);
	for (int r = 0; r < rectH; r++)
		memcpy(d + r * rectW, s + offset + (long) (top + r) * w + left, rectW);
	for (int r = 0; r < rectH / 2; r++)
		memcpy(d + rectW * rectH + r * rectW, s + offset + (long) w * h + (long) (top / 2 + r) * w + left, rectW);
	(*env)->ReleaseByteArrayElements(env, src, s, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, dst, d, 0);
	return HW_OK;
}

static int readKeys(JNIEnv *env, jintArray keyPos, jint *k) {
	if (keyPos == NULL || (*env)->GetArrayLength(env, keyPos) < 15) return 0;
	(*env)->GetIntArrayRegion(env, keyPos, 0, 15, k);
	return k[2] > 0;
}

/* Slant: the angle of the eye line, in degrees. */
JNIEXPORT jint FN(DetectFaceSlant)(JNIEnv *env, jclass cls, jbyteArray img, jint w, jint h, jint strict,
		jintArray keyPos, jintArray result) {
	jint k[15];
	if (!readKeys(env, keyPos, k)) return HW_INVALID_ARG;
	setInt(env, result, 0, (int) lround(atan2(k[8] - k[6], k[7] - k[5]) * 180 / M_PI));
	return HW_OK;
}

/* Tilt: how far the nose lies below its place at a level face (a fifth of the face height under
   the eyes), in percent of the face height. */
JNIEXPORT jint FN(DetectFaceTilt)(JNIEnv *env, jclass cls, jbyteArray img, jint w, jint h, jintArray keyPos,
		jint flag, jintArray result) {
	jint k[15];
	if (!readKeys(env, keyPos, k)) return HW_INVALID_ARG;
	setInt(env, result, 0, (k[10] - (k[6] + k[8]) / 2) * 100 / k[4] - 20);
	return HW_OK;
}

/* Eye state, age, gender and childhood cannot be told from a luma box. */
JNIEXPORT jint FN(DetectEyeState)(JNIEnv *env, jclass cls, jbyteArray img, jint w, jint h, jintArray keyPos,
		jintArray state) {
	setInt(env, state, 0, -1);
	return HW_FAIL;
}

JNIEXPORT jint FN(GetFaceGenderAndAge)(JNIEnv *env, jclass cls, jbyteArray img, jint w, jint h, jintArray keyPos,
		jintArray gender, jintArray age, jintArray work) {
	setInt(env, gender, 0, -1);
	setInt(env, age, 0, -1);
	setInt(env, age, 1, -1);
	return HW_FAIL;
}

JNIEXPORT jint FN(ChildDetection)(JNIEnv *env, jclass cls, jbyteArray img, jint w, jint h, jintArray keyPos,
		jintArray isChild, jintArray work) {
	setInt(env, isChild, 0, -1);
	return HW_FAIL;
}

JNIEXPORT jint FN(GetFaceAndEyePoint)(JNIEnv *env, jclass cls, jintArray keyPos, jintArray face, jintArray leftEye,
		jintArray rightEye) {
	jint k[15];
	if (!readKeys(env, keyPos, k)) return HW_INVALID_ARG;
	for (int i = 0; i < 3; i++) setInt(env, face, i, k[i]);
	for (int i = 0; i < 2; i++) {
		setInt(env, leftEye, i, k[5 + i]);
		setInt(env, rightEye, i, k[7 + i]);
	}
	return HW_OK;
}

/* Eyes, their centre, the distance to the camera in cm (eyes 6.3 cm apart, a focal length of one
   image width) and the eye distance in pixels. */
JNIEXPORT jint FN(GetEyeRealCoord)(JNIEnv *env, jclass cls, jint lx, jint ly, jint rx, jint ry, jint w, jint h,
		jintArray out) {
	int eyeDist = (int) lround(hypot(rx - lx, ry - ly));
	if (eyeDist == 0 || out == NULL || (*env)->GetArrayLength(env, out) < 8) return HW_INVALID_ARG;
	jint v[8] = { lx, ly, rx, ry, (lx + rx) / 2, (ly + ry) / 2, 63 * w / eyeDist / 10, eyeDist };
	(*env)->SetIntArrayRegion(env, out, 0, 8, v);
	return HW_OK;
}

/* Light: the mean luma of the face (of the frame with no face); 1 too dark, 2 too bright, else 0. */
JNIEXPORT jint FN(JudgeEnviroment)(JNIEnv *env, jclass cls, jbyteArray img, jint w, jint h, jint faceNum,
		jintArray keyPos, jintArray result, jintArray light) {
	if (img == NULL || (*env)->GetArrayLength(env, img) < w * h) return HW_INVALID_IMG;
	jint k[15];
	Box b = {0, 0, w, h, 0};
	if (faceNum > 0 && readKeys(env, keyPos, k)) boxFromKeys(k, w, h, &b);
	jbyte *y = (*env)->GetByteArrayElements(env, img, NULL);
	long sum = 0;
	for (int r = b.y0; r < b.y0 + b.h && r < h; r++)
		for (int c = b.x0; c < b.x0 + b.w && c < w; c++) sum += (unsigned char) y[r * w + c];
	(*env)->ReleaseByteArrayElements(env, img, y, JNI_ABORT);
	int mean = (int) (sum / ((long) b.w * b.h));
	setInt(env, light, 0, mean);
	setInt(env, result, 0, mean < 60 ? 1 : mean > 220 ? 2 : 0);
	return HW_OK;
}
