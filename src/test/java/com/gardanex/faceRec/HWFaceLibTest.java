/*
 * Calls HWFaceLib directly with synthetic NV21 frames. setUp deletes the feature file and the
 * ImgFiles folder, then releases and initialises the engine, so each test starts with no users.
 * user builds an OUserInfo holding three frames, each in its own slot of the image array. The
 * tests go through adding, extending, reading, renaming and removing a user; the refusals of
 * faceless or bad input; recognition without a serial number; and the key-point, attribute,
 * environment, rule and NV12 conversion helpers.
 */
package com.gardanex.faceRec;

import static com.gardanex.faceCloudAPI.AppTestSupport.frame;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.gardanex.faceUtils.HWFaceCommonUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class HWFaceLibTest {

	private static final int W = 320;
	private static final int H = 240;

	@Before
	public void setUp() {
		new File(HWFaceLib.innerDataFile + "/hwFeature.dat").delete();
		HWFaceCommonUtil.deleteFile(new File(HWFaceLib.strDataFile + "/ImgFiles"));
		HWFaceLib.ReleaseFaceEngine();
		// The engine must initialise with HW_OK, or every later call in the test is meaningless.
		assertEquals(HWFaceLib.HW_OK, HWFaceLib.InitFaceEngine());
	}

	/** A user of three frames, each with a face at (x, 90) of 60 by 60. */
	private static OUserInfo user(String id, int x) {
		OUserInfo info = new OUserInfo();
		info.strID = id;
		info.strPassword = "";
		info.nWidth = W;
		info.nHeight = H;
		info.nImgNum = 3;
		// Each image gets a W*H*2 slot, larger than the 1.5*W*H bytes of an NV21 frame; for
		// 320x240 a frame is 115200 bytes and a slot is 153600.
		info.pbImageArray = new byte[W * H * 2 * 3];
		info.pFacePos = new int[192];
		for (int i = 0; i < 3; i++) {
			// The face moves 4 pixels right and brightens by 30 in each frame: x, x+4, x+8 with
			// luma 150, 180, 210.
			byte[] f = frame(W, H, x + i * 4, 90, 60, 60, 150 + i * 30);
			System.arraycopy(f, 0, info.pbImageArray, i * W * H * 2, f.length);
		}
		return info;
	}

	private static int count() {
		int[] n = new int[1];
		HWFaceLib.GetUserIDCount(n);
		return n[0];
	}

	@Test
	public void usersAreAddedExtendedReadUpdatedAndRemoved() {
		OUserInfo info = user("1002", 130);
		int[] id = new int[1];
		// Adds a user from three images and writes the new numeric id into id[0]; that id names
		// the user's ImgFiles folder.
		assertEquals(HWFaceLib.HW_OK, HWFaceLib.AddNewUser(info, 3, false, id));
		assertEquals(1, count());
		String dir = HWFaceLib.strDataFile + "/ImgFiles/" + id[0];
		assertTrue(new File(dir + "/2.jpg").exists());
		// The first face is 60 wide starting at x=130, so its centre column is 130+30=160.
		assertEquals(160, HWFaceLib.GetFacePos(info.pFacePos, 0).nCol);

		Bitmap jpgFrame = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		jpgFrame.eraseColor(Color.rgb(40, 40, 40));
		Paint white = new Paint();
		white.setColor(Color.WHITE);
		// A JPEG of the same scene: grey 40 background with a white 60x60 square at (130,90).
		new Canvas(jpgFrame).drawRect(130, 90, 190, 150, white);
		ByteArrayOutputStream jpg = new ByteArrayOutputStream();
		jpgFrame.compress(Bitmap.CompressFormat.JPEG, 95, jpg);
		// Adds the decoded jpg as an extra template, stored as plus.jpg.
		assertEquals(HWFaceLib.HW_OK, HWFaceLib.ReplaceCaptureImg(info, id[0], jpg.toByteArray(), jpg.size(), W, H, W, H));
		assertTrue(new File(dir + "/plus.jpg").exists());

		OUserInfo read = new OUserInfo();
		// Room for up to eight image slots, since the stored user now has more than three images.
		read.pbImageArray = new byte[W * H * 2 * 8];
		read.pFacePos = new int[192];
		assertEquals(HWFaceLib.HW_OK, HWFaceLib.GetUserInfobyIndex(0, read));
		assertEquals("1002", read.strID);
		assertEquals(4, read.nImgNum); // 0..2.jpg and plus.jpg

		int[] byIndex = new int[1];
		HWFaceLib.GetUserIDbyIndex(0, byIndex);
		assertEquals(id[0], byIndex[0]);
		OUserInfo renamed = user("1003", 40);
		// Replaces the user's data while keeping the numeric id, so reading by that id returns the
		// new strID.
		assertEquals(HWFaceLib.HW_OK, HWFaceLib.UpdateUserInfobyID(id[0], false, renamed));
		assertEquals(HWFaceLib.HW_OK, HWFaceLib.GetUserInfobyID(id[0], read));
		assertEquals("1003", read.strID);

		assertEquals(HWFaceLib.HW_OK, HWFaceLib.RemoveUserbyID(id[0]));
		assertEquals(0, count());
		assertFalse(new File(dir).exists());
		// A second removal of the same id reports that the user does not exist.
		assertEquals(HWFaceLib.HW_SDK_USERINFO_NOTEXIST, HWFaceLib.RemoveUserbyID(id[0]));
	}

	@Test
	public void enrolmentWithoutFacesOrWithTooBigAFaceIsRefused() {
		OUserInfo empty = user("1004", 0);
		// An all-zero image array holds no face, so no template can be made.
		empty.pbImageArray = new byte[W * H * 2 * 3];
		int[] id = new int[1];
		assertEquals(HWFaceLib.HW_SDK_ADDNEWUSER_LESSTEMPLATE, HWFaceLib.AddNewUser(empty, 3, false, id));
		// A refused add leaves -1 in the id output.
		assertEquals(-1, id[0]);
		assertEquals(0, count());

		OUserInfo big = user("1005", 130);
		big.pFacePos[3] = 300;
		big.pFacePos[10] = 1;
		// With these pFacePos values ReplaceCaptureImg returns HW_FAIL for an empty jpg.
		assertEquals(HWFaceLib.HW_FAIL, HWFaceLib.ReplaceCaptureImg(big, 1, new byte[0], 0, W, H, W, H));

		// A jpg that does not decode adds no extra template.
		OUserInfo info = user("1006", 130);
		assertEquals(HWFaceLib.HW_OK, HWFaceLib.AddNewUser(info, 3, false, id));
		// Starts with the JPEG start-of-image marker, then stops, so it cannot be decoded.
		byte[] jpg = { (byte) 0xFF, (byte) 0xD8, 1, 2 };
		assertEquals(HWFaceLib.HW_FAIL, HWFaceLib.ReplaceCaptureImg(info, id[0], jpg, jpg.length, W, H, W, H));
	}

	@Test
	public void recognitionIsRefusedWithoutASerialNumber() {
		byte[] f = frame(W, H, 130, 90, 60, 60, 200);
		int[] faces = new int[12];
		int[] found = new int[1];
		int[] keys = new int[56];
		// Finds exactly one face in the frame and fills keys with its key points.
		assertEquals(HWFaceLib.HW_OK, HWFaceLib.FaceDetection(f, W, H, faces, 1, found, keys));
		assertEquals(1, found[0]);
		// Detection works, but recognition is refused with HW_NOT_VALID_SERIALNUMBER.
		assertEquals(HWFaceLib.HW_NOT_VALID_SERIALNUMBER,
				HWFaceLib.FaceRecognition(f, W, H, keys, new int[1], new int[1], new int[1]));
	}

	@Test
	public void attributesKeyPointsAndRules() {
		byte[] f = frame(W, H, 130, 90, 60, 60, 200);
		int[] found = new int[1];
		int[] keys = new int[56];
		assertEquals(HWFaceLib.HW_OK, HWFaceLib.HwDetectKeyPoints(f, W, H, 1, found, keys));
		Pos pos = HWFaceLib.GetKeyPos(keys, 0);
		assertEquals(160, pos.nCol);
		assertEquals(120, pos.nRow);
		// The 60x60 box at (130,90) has its centre at (130+30, 90+30) = (160,120).
		assertEquals(60, pos.nWidth);

		OutputFaceParams[] params = new OutputFaceParams[1];
		HWFaceLib.GetOutputFaceParams(f, W, H, keys, 1, params);
		assertEquals(0, params[0].nFaceSlant);
		assertEquals(HWFaceLib.HW_FAIL, FaceCoreHelper.DetectEyeState(f, W, H, keys, new int[1]));
		// -1 marks an age that is not available; GetFaceAge below reports -1 for both of its
		// values.
		assertEquals(-1, params[0].nAge);
		assertEquals(24, params[0].nRealWorldPos.nEyeDistance);
		// The eye centre lies on the face's centre column, 160.
		assertEquals(160, params[0].nRealWorldPos.nEyeCenterInRealX);
		int[] age = new int[2];
		HWFaceLib.GetFaceAge(f, W, H, keys, 1, age);
		assertArrayEquals(new int[] { -1, -1 }, age);

		int[] env = new int[1];
		int[] light = new int[1];
		HWFaceLib.HwJudgeEnviroment(f, W, H, 1, keys, env, light);
		// With one face, light reports the box luma of 200 and env is 0.
		assertEquals(200, light[0]);
		assertEquals(0, env[0]);
		HWFaceLib.HwJudgeEnviroment(frame(W, H, 0, 0, 0, 0, 0), W, H, 0, keys, env, light);
		assertEquals(40, light[0]);
		// A faceless frame with face count 0 gives the background luma of 40 and env 1.
		assertEquals(1, env[0]);

		int[] distance = new int[1];
		int[] strict = new int[1];
		int[] recog = new int[1];
		HWFaceLib.GetCurrentFaceDetectionRule(distance, strict);
		HWFaceLib.GetfaceRecognitionRule(recog);
		// The default rules: detection distance 0, strictness 3 and recognition rule 2.
		assertArrayEquals(new int[] { 0, 3, 2 }, new int[] { distance[0], strict[0], recog[0] });
		// A null output array is refused with HW_INVALID_ARG.
		assertEquals(HWFaceLib.HW_INVALID_ARG, HWFaceLib.GetfaceRecognitionRule(null));

		byte[] nv12 = { 1, 2, 3, 4, 5, 6, 7, 8, 10, 11, 12, 13 };
		byte[] nv21 = new byte[12];
		HWFaceLib.NV12ToNV21(nv12, nv21, 4, 2);
		// For 4x2 the first 8 luma bytes are copied unchanged and each chroma pair is swapped, so
		// 10,11 becomes 11,10 and 12,13 becomes 13,12.
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 11, 10, 13, 12 }, nv21);
		assertEquals(HWFaceLib.eRrofileRule.Rrofile_Down, HWFaceLib.getRrofileRule(5));
		assertEquals(HWFaceLib.eRrofileRule.Rrofile_Front, HWFaceLib.getRrofileRule(1));
	}
}
