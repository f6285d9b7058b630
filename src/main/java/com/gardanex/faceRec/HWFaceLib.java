/*
 * Wraps the FaceCoreHelper face engine calls with argument checks, and keeps the engine's
 * enrolled-user data in the file hwFeature.dat under innerDataFile. InitFaceEngine loads that file
 * into the shared static srcAllocBuffer and iSrcAllocSize and starts the engine on it. Recognition
 * and user edits pass that buffer back to the helper. Each user edit writes the helper's returned
 * data to the file, saves or deletes that user's jpg images under strDataFile/ImgFiles/<id>, and
 * then calls ReleaseFaceEngine and InitFaceEngine so the engine reloads the new file. The
 * remaining methods are thin pass-throughs for detection, face attributes, feature comparison and
 * NV21 image handling.
 */
package com.gardanex.faceRec;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;

import com.gardanex.faceCloudAPI.MyApplication;
import com.gardanex.faceUtils.HWFaceCommonUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

@SuppressLint("NewApi")
public class HWFaceLib {

	/**
	 * Return codes shared by every method here: HW_OK is zero and each failure is a distinct
	 * negative value.
	 */
	public static final int USER_MAX_IMG	 	=  16;		
	public static final int USER_NAME_LEN		=  32;		
	public static final int HW_OK				=  0;
	public static final int HW_FAIL				 = -1;		
	public static final int HW_INVALID_IMG		= -2;		
	public static final int HW_INVALID_ARG		= -3;		
	public static final int HW_OUTOFMEMORY		= -4;		
	public static final int HW_OUTOFRANGE		= -5;		
	public static final int HW_DETECT_FAIL		= -6;       
	public static final int HW_IMG_NOT_ENOUGH	= -7;       
	public static final int HW_SDK_FILE_NOSDCARD 	= -8;	
	public static final int HW_SDK_FILE_NOSDKPATH 	= -9;	
	public static final int HW_SDK_FILE_NOSDKCFG 	= -10;	
	public static final int HW_SDK_FILE_FEATUREDIR 	= -11;	
	public static final int HW_SDK_USERINFO_ERRID 	= -12;	
	public static final int HW_SDK_USERINFO_JPGERR  = -13;	
	public static final int HW_SDK_FILE_NAMEERR 	= -14;	
	public static final int HW_SDK_USERINFO_NOTEXIST= -15;	
	public static final int HW_SDK_TEMPLATE_LESS 	= -16;	
	public static final int HW_SDK_ADDNEWUSER_LESSTEMPLATE =-18;   
	public static final int HW_NOT_VALID_SERIALNUMBER 		=-20;
	
	/**
	 * Both paths are built when the class loads, from MyApplication.mContext, so that context must
	 * already be set before this class is first touched. strDataFile holds the per-user jpg
	 * folders, and innerDataFile under the app's private data directory holds hwFeature.dat.
	 */
	public static final String strDataFile = HWFaceCommonUtil.getFileSavePath(MyApplication.mContext)+"/"+MyApplication.mContext.getPackageName()+ "/FaceAttendClient";  
	public static final String innerDataFile="/data/data/" + MyApplication.mContext.getPackageName()+"/GardanexFeature";
	
	   	
    /**
     * The ordinals of these enums are what get stored as 4-byte ints in the default 16-byte
     * header, so their member order must not change.
     */
    public enum eDetectionStrictRule{
    	Detect_Looser,   
    	Detect_Loose,    
    	Detect_Common,   
    	Detect_Strict  
    }
	
	 public enum eDetectionDistanceRule {
		 Detect_Far, 
		 Detect_Near
	 }
	 
	 public enum eRecogRule
	 {
		 Recog_Loose,   
		 Recog_Common,
		 Recog_Strict
	 }
	 
	/**
	 * Scratch buffer of 1,048,576 ints passed to the gender, age and child calls. It is shared by
	 * all callers, so those calls are not separated per thread.
	 */
	private static final int[] piBuf = new int[0x100000];
	/**
	 * Holds the whole hwFeature.dat content while the engine runs. It is set by InitFaceEngine,
	 * cleared by ReleaseFaceEngine, and edited by the helper in RemoveUserbyID, UpdateUserInfobyID
	 * and FaceRecognition.
	 */
	private static byte[] srcAllocBuffer=null;           
	private static int iSrcAllocSize=0;
	private static String strUUID = "";	
	
	/**
	 * Creates the data directories and, if missing or nLen is 0, writes a default 16-byte feature file.
	 * @param nLen : current size of the feature data
	 * @return 0 on success, HW_FAIL otherwise
	 */
	@SuppressWarnings("unused")
	private static int CreateInitDataFile(int nLen){
		// The mkdirs results are not checked. Only an exception turns the result into HW_FAIL, and
		// a failed write of the default file is caught in its own block, so the result stays 0 in
		// that case.
		int nResult = 0;
		try
		{
			File file = new File(strDataFile);
			if (!file.exists())
			{
				file.mkdirs();
			}
			
			File innerfile = new File(innerDataFile);
			if (!innerfile.exists())
			{
				innerfile.mkdirs();
			}
			
			
			File srcFile = new File(innerDataFile+"/hwFeature.dat");
			// InitFaceEngine passes 1 so that an existing file is kept, and passes 0 to force the
			// default header over an empty file.
			if (!srcFile.exists() || nLen == 0)
			{
				// Default header, as four little-endian ints: 0, the Detect_Far ordinal (0), the
				// Detect_Common ordinal (2) and the Recog_Loose ordinal (0).
				byte[] data = new byte[16];
				
				
				System.arraycopy(Int2Bytes(0), 0, data, 0, 4);
				
				
				eDetectionDistanceRule nDisRule=eDetectionDistanceRule.Detect_Far;
				System.arraycopy(Int2Bytes(nDisRule.ordinal()), 0, data, 4, 4);

				
				eDetectionStrictRule nStrRule=eDetectionStrictRule.Detect_Common;
				System.arraycopy(Int2Bytes(nStrRule.ordinal()),0,data,8,4);
				
				
				
				
				eRecogRule nRecRule =eRecogRule.Recog_Loose;
				System.arraycopy(Int2Bytes(nRecRule.ordinal()), 0, data, 12, 4);

				try 
				{
					FileOutputStream out = new FileOutputStream(innerDataFile+"/hwFeature.dat");
					out.write(data);
					out.flush();
					out.close();
				} 
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		}
		catch (Exception ex)
		{
			nResult = HW_FAIL;
			ex.printStackTrace();
		}
		
		return nResult;
	}

	/**
	 * Maps an engine match distance onto a score from 100 down to 25 by linear interpolation
	 * between the paired table entries. For example, 3000 falls between 2900 and 3400, so the
	 * score is (3000-2900)*(85-92)/500 + 92 = -700/500 + 92, which is 91 because integer division
	 * truncates toward zero.
	 */
	private static int ChangeDistToScore(int nDist)
	{
		int nScore[] =new int[]{100, 92, 85, 78, 70, 63, 55, 45, 35, 25};
		int nDistAry[]=new int[]{2400, 2900, 3400, 3900, 4400, 4900, 5400, 6400, 7000, 8000};
		
		// Anything at or below 2400 scores 100 and anything at or above 8000 scores 25, so the
		// loop below always finds a bracket with i from 0 to 8.
		if (nDist <= nDistAry[0])
		{
			return 100;
		}
		else if (nDist >= nDistAry[9])
		{
			return 25;
		}
		
		int i;
		for(i = 0;i<9;i++)
		{
			if(nDist >= nDistAry[i] && nDist < nDistAry[i+1])
			{
				break;
			}
		}
		return (nDist - nDistAry[i])*(nScore[i+1] - nScore[i]) / (nDistAry[i+1] - nDistAry[i]) + nScore[i];
	}
	
	/**
	 * Approximates sqrt(x*x+y*y) without a square root: it takes the sum of the absolute values
	 * and subtracts about 11/16 of the smaller one. For (3,4) it gives 7 - 1 - 0 + 0 = 6, while
	 * the true value is 5.
	 */
	private static int FastDistance2D(int x, int y)
	{
		int nTempX=Math.abs(x);
		int nTempY=Math.abs(y);
		
		int nMinVal=Math.min(nTempX, nTempY);
		return  (nTempX + nTempY - (nMinVal >> 1) - (nMinVal >> 2) + (nMinVal >> 4));
	}
	
	//Deletes a file or a directory tree
	private static void DeleteFiles(File file)
	{
		try
		{
			// Files are deleted directly, and directories have their contents deleted depth-first
			// before the directory itself, since File.delete removes only empty directories. Every
			// exception is swallowed, so a partial delete goes unreported.
			if(file.exists())
			{
				if(file.isFile())
				{
					file.delete();
				}
				else if(file.isDirectory())
				{
					File[] files = file.listFiles();
					for(int i = 0;i < files.length;i++)
					{
						DeleteFiles(files[i]);//recursive
					}
				 	file.delete();
				}
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	
	/**
	 * Reloads a user's saved jpgs, 0.jpg up to nImgNum-1 and then plus.jpg, into pUserInfo. Files
	 * that are missing are skipped and the rest are packed into consecutive slots. nImgNum is then
	 * reset to the number actually loaded, which can exceed the input count by one when plus.jpg
	 * exists.
	 */
	private static void GetCaptureImage(OUserInfo pUserInfo,int nID)
	{
		String strFile="";
		String imgDir = String.format("/ImgFiles/%d", nID);

		byte[] pbTmp =null;
		int len=0;

		int nImageCount=0;
		File file =new File(strDataFile+imgDir);
		if(!file.exists())
		{
			file.mkdirs();
		}
		
		if(file.exists())
		{
			for(int i=0;i < pUserInfo.nImgNum;i++)
			{
				strFile =strDataFile+imgDir+String.format("/%d.jpg", i);
				File file1 =new File(strFile);
				if(file1.exists())
				{
					try 
					{
						FileInputStream in=new FileInputStream(strFile);
						// available() is used as the file size here. The jpg bytes go into the
						// start of slot nImageCount, which is nWidth*nHeight*2 bytes long, and the
						// byte length goes into field 11 of that slot's 12-int face record.
						len=in.available();
						pbTmp=new byte[len];
						int nlen=in.read(pbTmp);
						
						System.arraycopy(pbTmp, 0, pUserInfo.pbImageArray, nImageCount*pUserInfo.nWidth*pUserInfo.nHeight*2, nlen);  
						pUserInfo.pFacePos[nImageCount*12+11]=nlen;
													 
						nImageCount++;
						in.close();
					} 
					catch (IOException e) 
					{
						e.printStackTrace();
					}
				}
			}
			
			strFile =strDataFile+imgDir+String.format("/plus.jpg");
			File file1 =new File(strFile);
			if(file1.exists())
			{
				try 
				{
					FileInputStream in=new FileInputStream(strFile);
					len=in.available();
					pbTmp=new byte[len];
					int nlen=in.read(pbTmp);
					
					System.arraycopy(pbTmp, 0, pUserInfo.pbImageArray, nImageCount*pUserInfo.nWidth*pUserInfo.nHeight*2, nlen);  
					pUserInfo.pFacePos[nImageCount*12+11]=nlen;
					
					nImageCount++;
					in.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
			}
		}
		
		pUserInfo.nImgNum = nImageCount;
	}
	
	/**
	 * Little-endian encoding of an int into 4 bytes: 0x01020304 becomes {0x04, 0x03, 0x02, 0x01},
	 * which is the order the header fields use.
	 */
	private static byte[] Int2Bytes(int nSend)
	{
		byte[] pbTemp=new byte[4];
		for(int i=0;i<4;i++)
		{
			pbTemp[i]=(byte)((nSend>>(i*8))&0xFF);
		}
		
		return pbTemp;
	}
	
	/**
	 * Must run before recognition or any user edit, because those calls pass srcAllocBuffer and
	 * iSrcAllocSize to the helper. Its nonzero result comes straight from
	 * FaceCoreHelper.InitFaceEngine.
	 */
	public static int InitFaceEngine()
	{
		// Creates the directories, and writes the default header only if hwFeature.dat does not
		// exist yet.
		CreateInitDataFile(1);
		
		try
		{
			File f = new File(innerDataFile+"/hwFeature.dat");
			if (f.exists())
			{
				FileInputStream in =new FileInputStream(innerDataFile+"/hwFeature.dat");
				iSrcAllocSize=in.available();
				// An empty file is rewritten with the default header, and the size is queried
				// again on the stream that is already open.
				if (iSrcAllocSize>0)
				{
					srcAllocBuffer = new byte[iSrcAllocSize];
					in.read(srcAllocBuffer);
				}
				else
				{
					CreateInitDataFile(iSrcAllocSize);
					iSrcAllocSize=in.available();
					if(iSrcAllocSize > 0)
					{
						srcAllocBuffer = new byte[iSrcAllocSize];
						in.read(srcAllocBuffer);
					}
				}
				in.close();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
		
		int nResult;
		byte[] data = new byte[16];
		
		System.arraycopy(Int2Bytes(0), 0, data, 0, 4);
		
		
		eDetectionDistanceRule nDisRule=eDetectionDistanceRule.Detect_Far;
		System.arraycopy(Int2Bytes(nDisRule.ordinal()), 0, data, 4, 4);
		
		
		eDetectionStrictRule nStrRule=eDetectionStrictRule.Detect_Common;
		System.arraycopy(Int2Bytes(nStrRule.ordinal()),0,data,8,4);
		
		
		
		
		eRecogRule nRecRule =eRecogRule.Recog_Loose;
		System.arraycopy(Int2Bytes(nRecRule.ordinal()), 0, data, 12, 4);
		
		// If nothing was read, for example because the file could not be opened, the engine still
		// starts on the default 16-byte header built above.
		if(srcAllocBuffer == null)
		{
			srcAllocBuffer = new byte[16];
			System.arraycopy(data, 0, srcAllocBuffer, 0, 16);
			iSrcAllocSize = 16;
		}
		nResult= FaceCoreHelper.InitFaceEngine(srcAllocBuffer,  iSrcAllocSize, strUUID);
		// These rule values are fixed here and applied after every start, so each restart that
		// follows a user edit resets the detection and recognition rules to them.
		FaceCoreHelper.SetFaceDetectionRule(0,3);
		FaceCoreHelper.SetfaceRecognitionRule(2);
		return nResult;
	}
	
	/**
	 * Clearing the buffer makes the next InitFaceEngine read hwFeature.dat again rather than reuse
	 * stale data.
	 */
	public static int ReleaseFaceEngine()
	{
		int nResult;
		nResult=FaceCoreHelper.ReleaseFaceEngine();
		srcAllocBuffer = null;
		iSrcAllocSize = 0;
		return nResult;
	}
	
	public static int FaceDetection(byte[] pbImg, int nWidth,int nHeight,int[] pFacePos,int nMaxFaceNum,int[] pnDetectFaceNum,int[] pnKeyPos)
	{
		if(pbImg==null)
			return HW_INVALID_IMG;

		if(pFacePos==null || pnDetectFaceNum==null)
			return HW_INVALID_ARG;

		return FaceCoreHelper.FaceDetection(pbImg, nWidth, nHeight, pFacePos, nMaxFaceNum, pnDetectFaceNum, pnKeyPos);
	}
	
	/**
	 * posIndex is a face number. Each face takes 56 ints in pKeyPos, and the first four of them
	 * fill the column, row, width and confidence fields.
	 */
	public static Pos GetKeyPos(int[] pKeyPos,int posIndex)
	 {
		 Pos pos = new Pos();
		 if(pKeyPos==null)
		 {
			 return pos;
		 }
		 if(pKeyPos.length < 4)
		 {
			 return pos;
		 }
		 pos.nCol=pKeyPos[56*posIndex+0];
		 pos.nRow=pKeyPos[56*posIndex+1];
		 pos.nWidth=pKeyPos[56*posIndex+2];
		 pos.nConfi=pKeyPos[56*posIndex+3];
		 
		 return pos;
	 }

  	/**
  	 * facePosIndex is an int offset, not a face number, so callers pass 12*i for face i. Each
  	 * record has 12 ints, ending with nSelected and nJpgLength. A null array, or one with more
  	 * than 192 ints, returns an all-default FacePos.
  	 */
  	public static FacePos GetFacePos(int[] pFacePos,int facePosIndex)
	{
		FacePos facepos=new FacePos();
		
		if(pFacePos == null)
		{return facepos;}
		if(pFacePos.length > 192)
		{return facepos;}
		
		facepos.nID=pFacePos[facePosIndex + 0];
		facepos.nCol=pFacePos[facePosIndex + 1];
		facepos.nRow=pFacePos[facePosIndex + 2];
		facepos.nWidth=pFacePos[facePosIndex + 3];
		facepos.nHeight=pFacePos[facePosIndex + 4];
		facepos.leftx=pFacePos[facePosIndex + 5];
		facepos.lefty=pFacePos[facePosIndex + 6];
		facepos.rightx=pFacePos[facePosIndex + 7];
		facepos.righty=pFacePos[facePosIndex + 8];
		facepos.nConfidence=pFacePos[facePosIndex + 9];
		facepos.nSelected=pFacePos[facePosIndex + 10];
		facepos.nJpgLength=pFacePos[facePosIndex + 11];
		
		return facepos;
	
	}  	
	   
	/**
	 * Expects the 8 ints filled by GetFaceOutputParams: the left eye, right eye and eye centre x/y
	 * pairs, then distance and eye distance. A negative distance is stored as 0, and a null or
	 * shorter array returns a default object.
	 */
	public static RealWorldPos GetRealWorldPos(int[] pPos)
	{
		RealWorldPos realworldpos = new RealWorldPos();
		
		if (pPos == null )
		{
			return realworldpos;
		}
		if (pPos.length < 8)
		{
			return realworldpos;
		}
		realworldpos.nLeftEyeInRealX = pPos[0];
		realworldpos.nLeftEyeInRealY = pPos[1];

		realworldpos.nRightEyeInRealX = pPos[2];
		realworldpos.nRightEyeInRealY = pPos[3];

		realworldpos.nEyeCenterInRealX = pPos[4];
		realworldpos.nEyeCenterInRealY = pPos[5];

		if (pPos[6] < 0)
		{
			realworldpos.nHumanTVDistance	= 0;
		}
		else
		{
			realworldpos.nHumanTVDistance = pPos[6];
		}
		realworldpos.nEyeDistance = pPos[7];

		return realworldpos;
	}

	
	public static int GetCurrentFaceDetectionRule(int[] nDisRule,int[] nStrRule)
	{
		if (nDisRule==null || nStrRule==null)
		{
			return HW_INVALID_ARG;
		}
		return FaceCoreHelper.GetCurrentFaceDetectionRule(nDisRule, nStrRule);
	}
	
	public static int GetfaceRecognitionRule(int[] nRule)
	{
		if (nRule==null)
		{
			return HW_INVALID_ARG;
		}
		return FaceCoreHelper.GetfaceRecognitionRule(nRule);
	}

	/**
	 * pUserInfo.pbImageArray holds nImgNum NV21 frames, each in a slot of nWidth*nHeight*2 bytes,
	 * and pFacePos holds 12 ints per frame. bDetected is passed on as 1 or 0, and the helper
	 * reports the new id in pnID[0], with -1 meaning nothing was added.
	 */
	public static int AddNewUser(OUserInfo pUserInfo,int nTempletNum,Boolean bDetected,int[] pnID)
	{		
		if(pUserInfo==null)
			return HW_SDK_USERINFO_NOTEXIST;
		if(pnID==null)
			return HW_SDK_USERINFO_ERRID;
		if(pUserInfo.pbImageArray==null || pUserInfo.pFacePos==null)
			return HW_INVALID_ARG;

		int nRet=-1;

		// The output buffer is the current data size plus 15000 bytes of room for the new user.
		// The helper writes the size it used into pnSize[0], and only that many bytes are written
		// to the file.
		byte[] pSrcData= new byte[iSrcAllocSize + 15000];
		int[] pnSize = new int[1];
		
		if(!bDetected)
		{
			nRet=FaceCoreHelper.AddNewUser(pUserInfo.pbImageArray,0, pUserInfo.nImgNum, pUserInfo.nWidth, pUserInfo.nHeight, pUserInfo.pkeyPos, pUserInfo.pFacePos, pUserInfo.strID, pUserInfo.strPassword, nTempletNum,pnID, pSrcData, pnSize);
		}else
		{
			nRet=FaceCoreHelper.AddNewUser(pUserInfo.pbImageArray,1, pUserInfo.nImgNum, pUserInfo.nWidth, pUserInfo.nHeight, pUserInfo.pkeyPos, pUserInfo.pFacePos, pUserInfo.strID, pUserInfo.strPassword, nTempletNum,pnID, pSrcData, pnSize);
		}

		if(pnID[0]!=-1)
		{
			if(pSrcData!=null &&pSrcData.length>12)
			{
				try 
				{
					FileOutputStream out = new FileOutputStream(innerDataFile+"/hwFeature.dat");
					out.write(pSrcData , 0, pnSize[0]);
					out.flush();
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

				int[] nIndex = new int[1];
				GetUserIDCount(nIndex);

				// Images are saved only after the feature file is written, and the engine is then
				// restarted so it loads the new user.
				SaveCaptureImg( pUserInfo,pnID[0], nIndex[0]+1);
			}
			ReleaseFaceEngine();
			InitFaceEngine();
		}
		
		return nRet;
	}

	/**
	 * Saves one jpg per face record among the first 10 with nSelected above 0, numbered from
	 * 0.jpg. The first saved jpg is the whole frame at the start of pbImageArray, and later ones
	 * are crops of their own frame around the face box. It returns 0 whenever nID is not -1, even
	 * if writes fail.
	 */
	public static int SaveCaptureImg(OUserInfo pUserInfo, int nID, int nIndex)
	{
		if(nID==-1)
			return HW_FAIL;
		
		String strCapImg="";

		int nSize=0;

		String idSuffix = String.format("/%d", nID);
		String strPath = null;
		try 
		{
			File imgRoot = new File(strDataFile+"/ImgFiles");
			if(!imgRoot.exists())
			{
				imgRoot.mkdirs();
			}
			strPath = strDataFile+"/ImgFiles"+idSuffix;
			File userImgDir = new File(strPath);
			if(!userImgDir.exists())
			{
				userImgDir.mkdirs();
			}	
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		int nJpgIndex=0;
		if (strPath != null)
		{
			for(int i = 0;i < 10;i ++)
			{
				FacePos tmpFacePos = GetFacePos( pUserInfo.pFacePos, 12*i);
				
				if(tmpFacePos.nSelected <= 0)
					continue;

				// The box is widened by a fifth on each side, but x1 uses the already widened x0.
				// With nCol 100 and nWidth 40, x0 goes 80 to 72 and x1 goes 120 to 129, because
				// (120-72)/5 = 9.
				int x0 = tmpFacePos.nCol - tmpFacePos.nWidth / 2;
				int y0 = tmpFacePos.nRow - tmpFacePos.nHeight / 2;
				int x1 = tmpFacePos.nCol + tmpFacePos.nWidth / 2;
				int y1 = tmpFacePos.nRow + tmpFacePos.nHeight / 2;

				x0 -= (x1 - x0) / 5;
				y0 -= (y1 - y0) / 5;

				x1 += (x1 - x0) / 5;
				y1 += (y1 - y0) / 5;

				if(x0 < 0)
					x0 = 0;
				if(y0 < 0)
					y0 = 0;
				if(x1 > pUserInfo.nWidth)
					x1 = pUserInfo.nWidth;
				if(y1 > pUserInfo.nHeight)
					y1 = pUserInfo.nHeight;

				// Width is rounded down to a multiple of 4 and height to an even number, and the
				// top-left corner is made even in the crop call, so the crop lines up with NV21's
				// 2x2-shared chroma samples. A width of 57 becomes 56.
				int w = (x1 - x0); 
				w = w >> 2;
				w = w << 2;

				int h = (y1 - y0);
				h = h >> 1;
				h = h << 1;

				if(w <= 0 || h <= 0)
					continue;

				if(x1 <= 0 || y1 <= 0)
					continue;

				nSize = w * h * 2;
				byte[] pSubFaceImg = new byte [nSize];     

				// Frame i starts at i*nWidth*nHeight*2 bytes, the same slot size GetCaptureImage
				// uses.
				int offset = pUserInfo.nWidth * i * pUserInfo.nHeight * 2;
				CropYUVNV21(pUserInfo.pbImageArray, offset , pUserInfo.nWidth, pUserInfo.nHeight, w, h, y0 >> 1 << 1, x0 >> 1 << 1, pSubFaceImg);

				ByteArrayOutputStream baos = new ByteArrayOutputStream();  
				if(nJpgIndex==0)
				{
					YuvImage yuvimage = new YuvImage(pUserInfo.pbImageArray,  ImageFormat.NV21, pUserInfo.nWidth, pUserInfo.nHeight, null); 
					yuvimage.compressToJpeg(new Rect(0,0,pUserInfo.nWidth, pUserInfo.nHeight), 80,baos);  
				}
				else
				{
					YuvImage yuvimage = new YuvImage(pSubFaceImg,  ImageFormat.NV21, w, h, null); 
					yuvimage.compressToJpeg(new Rect(0,0,w, h), 80,baos); 
				}
				try 
				{
					strCapImg = strPath + "/"+ String.format("%d.jpg", nJpgIndex);
					File myCaptureFile = new File(strCapImg);  
					FileOutputStream outStream = new FileOutputStream(myCaptureFile);  
					outStream.write(baos.toByteArray());  
					outStream.close(); 
				} 
				catch(IOException e) 
				{
					e.printStackTrace();
				}
				
				try 
				{
					baos.close();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}

				nJpgIndex++;
			}
		}

		return 0;
	}

	/**
	 * Adds an extra "plus" template for a user from a jpg. The face box from the first selected
	 * record, given in nDstWidth x nDstHeight coordinates, is scaled to the source size and
	 * expanded to three times the face size. The helper then finds the face in that crop, and the
	 * result is written to the file and saved as plus.jpg.
	 */
	public static int ReplaceCaptureImg(OUserInfo pUserInfo, int nID, byte[] pbJpgImg, int nLength, int nSrcWidth, int nSrcHeight, int nDstWidth, int nDstHeight)
	{
		int returnNum = HW_FAIL;

		if(nID == -1)
			return returnNum;

		String idSuffix = String.format("/%d", nID);
		String filePath = strDataFile;	
		String strPath = null;
		try 
		{
			File imgRoot = new File(filePath+"/ImgFiles");
			if(!imgRoot.exists())
			{
				imgRoot.mkdirs();
			}
			strPath = filePath+"/ImgFiles"+idSuffix;
			File userImgDir = new File(strPath);
			if(!userImgDir.exists())
			{
				userImgDir.mkdirs();
			}	
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		float xRatio = (float)nSrcWidth/nDstWidth;      
		float yRatio = (float)nSrcHeight/nDstHeight;   

		int cropX = 0;		
		int cropY = 0;
		int cropW = 0;
		int cropH = 0; 

		for(int i = 0;i < 10;i ++)
		{
			FacePos tmpFacePos = GetFacePos( pUserInfo.pFacePos, 12*i);

			if(tmpFacePos.nSelected <= 0)		
				continue;

			// A face wider than 250 in destination coordinates aborts with HW_FAIL before anything
			// is decoded.
			if (tmpFacePos.nWidth > 250)
				return returnNum;

			// The crop is centred on the face and is three face-widths wide. For nCol 200, nWidth
			// 40 and xRatio 2, x0 = (200-60)*2 = 280 and w = 40*3*2 = 240, and w is then trimmed
			// so the crop ends inside nSrcWidth.
			int	x0 = (int)((tmpFacePos.nCol - tmpFacePos.nWidth * 3 / 2)*xRatio);
			if(x0 < 0)
				x0 = 0;

			int	y0 = (int)((tmpFacePos.nRow - tmpFacePos.nHeight * 3 / 2)*yRatio);
			if(y0 < 0)
				y0 = 0;

			int	w = (int)(tmpFacePos.nWidth * 3 *xRatio);
			if(x0 + w > nSrcWidth)
				w = nSrcWidth - x0;

			int	h = (int)(tmpFacePos.nHeight * 3 * yRatio);
			if(y0 + h > nSrcHeight)
				h = nSrcHeight - y0;

			cropX = x0;
			cropY = y0;
			cropW = w;
			cropH = h;
			break;
		}

		if (strPath != null)
		{
			
			Bitmap jpgBitMap = BitmapFactory.decodeByteArray(pbJpgImg, 0, nLength);
			// No selected face leaves an empty crop, and a jpg that does not decode gives no bitmap:
			// there is nothing to add then.
			if (jpgBitMap == null || cropW <= 0 || cropH <= 0)
			{
				return returnNum;
			}
			// createBitmap throws if the rectangle leaves the bitmap, so the decoded jpg is
			// expected to be nSrcWidth x nSrcHeight, the size the clamps above used.
			Bitmap newCropBitMap = Bitmap.createBitmap(jpgBitMap, cropX, cropY, cropW, cropH);

			int nWidth = newCropBitMap.getWidth();
			int nHeight = newCropBitMap.getHeight();
			int [] pData = new int [nWidth * nHeight];
			byte[] pDstData = new byte[iSrcAllocSize + 15000];
			int[] pnDataSize = new int[1];
			// getPixels yields packed ARGB ints, which is the pixel form handed to
			// AddPlusTemplate, unlike the NV21 bytes used elsewhere.
			newCropBitMap.getPixels(pData, 0, nWidth, 0 ,0, nWidth, nHeight);
			
			int[] pFacePos = new int[12];
			returnNum = FaceCoreHelper.AddPlusTemplate(pData, nWidth, nHeight,nID,pFacePos, pDstData, pnDataSize);
			if (returnNum == 0)
			{
				if(pnDataSize[0] > 0)
				{
					try 
					{
						FileOutputStream out = new FileOutputStream(innerDataFile+"/hwFeature.dat");
						
						out.write(pDstData, 0, pnDataSize[0]);
						out.flush();
						out.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			
			int	x0 = 0;
			int y0 = 0;
			int x1 = 0;
			int y1 = 0;

			if (pnDataSize[0] > 0 && returnNum == 0)
			{
				// The helper reports the face it found in pFacePos, and its box is relative to the
				// cropped bitmap rather than the original jpg.
				FacePos tmpFacePos = GetFacePos(pFacePos, 0);
				// With no confident face the box stays at zero size, and no plus.jpg is saved.
				if (tmpFacePos.nConfidence > 0)
				{
					x0 = tmpFacePos.nCol - tmpFacePos.nWidth / 2;
					y0 = tmpFacePos.nRow - tmpFacePos.nHeight / 2;
					x1 = tmpFacePos.nCol + tmpFacePos.nWidth / 2;
					y1 = tmpFacePos.nRow + tmpFacePos.nHeight / 2;
				}
				int w = (x1 - x0);
				int h = (y1 - y0);

				if (w > 0 && h > 0)
				{
					try
					{
						Bitmap newBitMap = Bitmap.createBitmap(newCropBitMap, x0, y0, w, h);
						strPath = strPath+"/plus.jpg";
						File myCaptureFile = new File(strPath);  
						BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
						newBitMap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
						bos.flush();
						bos.close();	
						if (newBitMap != null && !newBitMap.isRecycled())
						{  
							newBitMap.recycle();
						}
					}
					catch(IOException e) 
					{
						e.printStackTrace();
					}
				}
			}

			// The engine is restarted on this path whether or not the template was added. Both
			// bitmaps are recycled only after the last crop has been taken from them.
			ReleaseFaceEngine();
			InitFaceEngine();
			if (newCropBitMap != null && !newCropBitMap.isRecycled())
			{  
				newCropBitMap.recycle();
			}
			
			if (jpgBitMap != null && !jpgBitMap.isRecycled())
			{  
				jpgBitMap.recycle();
			}
		}


		return returnNum;
	}

	/**
	 * The helper removes the user from srcAllocBuffer in place, starting from the current size in
	 * pnSize[0] and leaving the new size there. On success, data longer than 12 bytes is written
	 * back, the user's image folder is deleted, and the engine is restarted.
	 */
	public static int RemoveUserbyID(int nID)
	{
		int nResult;
		int[] pnSize={iSrcAllocSize};
		nResult = FaceCoreHelper.RemoveUserbyID(nID, srcAllocBuffer, pnSize);

		if(nResult==0)
		{
			if(srcAllocBuffer!=null && pnSize[0] > 12)
			{
				try 
				{
					FileOutputStream out = new FileOutputStream(innerDataFile+"/hwFeature.dat");
					
					out.write(srcAllocBuffer, 0, pnSize[0]);
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
	
				try 
				{
					String imgPath = String.format(strDataFile+"/ImgFiles/%d", nID);
					File file = new File(imgPath);
					DeleteFiles(file);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			ReleaseFaceEngine();
			InitFaceEngine();
		}
	
		return nResult;
	}
	
	
	/**
	 * Returns HW_INVALID_ARG for a null array, otherwise the helper's result with the count in
	 * pnNum[0].
	 */
	public static int GetUserIDCount(int[] pnNum)
	{
		if (pnNum == null)
		{
			return HW_INVALID_ARG;
		}
		return FaceCoreHelper.GetUserIDCount(pnNum);
	}
	
	public static int GetUserIDbyIndex(int nIndex,int[] pnID)
	{
		if (pnID == null)
		{
			return HW_SDK_USERINFO_ERRID;
		}
		return FaceCoreHelper.GetUserIDbyIndex(nIndex, pnID);
	}
	
	/**
	 * The edit is done in place in srcAllocBuffer, as in RemoveUserbyID. Saved images are replaced
	 * after the file is written, and the engine is then restarted on the new file.
	 */
	public static int UpdateUserInfobyID(int nID,Boolean bDetected,OUserInfo pUserInfo)
	{
		int nResult=0;
		if (pUserInfo == null)
		{
			return HW_SDK_USERINFO_NOTEXIST;
		}
		if (pUserInfo.pbImageArray == null || pUserInfo.pFacePos == null)
		{
			return HW_INVALID_ARG;
		}

		int[] pnSize={iSrcAllocSize};
		if(!bDetected)
		{
			nResult =FaceCoreHelper.UpdateUserInfobyID(nID, pUserInfo.pbImageArray,0, pUserInfo.nImgNum, pUserInfo.nWidth, pUserInfo.nHeight, pUserInfo.pFacePos, pUserInfo.strID, pUserInfo.strPassword, srcAllocBuffer, pnSize);
		}else
		{
			nResult =FaceCoreHelper.UpdateUserInfobyID(nID, pUserInfo.pbImageArray,1, pUserInfo.nImgNum, pUserInfo.nWidth, pUserInfo.nHeight, pUserInfo.pFacePos, pUserInfo.strID, pUserInfo.strPassword, srcAllocBuffer, pnSize);
		}

		if(nResult == 0)
		{
			if(srcAllocBuffer!=null && pnSize[0] > 12)
			{
				try 
				{
					FileOutputStream out = new FileOutputStream(innerDataFile+"/hwFeature.dat");
					out.write(srcAllocBuffer, 0, pnSize[0]);
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
	
				try 
				{
					int[] nIndex = new int[1];
					// The lookup's result is not checked, so a failed lookup leaves nIndex[0] at
					// 0.
					FaceCoreHelper.GetIndexbyUserID(nID, nIndex);
					SaveCaptureImg(pUserInfo,nID, nIndex[0]);
				} 
				catch (Exception e) 
				{
					e.printStackTrace();
				}
			}
			ReleaseFaceEngine();
			InitFaceEngine();
		}
		
		return nResult;
	}

	/**
	 * Fills pUserInfo from the engine: the current width, height and image count go in as inputs,
	 * and the helper may change them. strID and strPassword are taken up to the first zero byte
	 * and decoded as UTF-8. If a field has no zero byte among its 32 bytes, the old value is left
	 * in place. The saved jpgs are then loaded over the image slots.
	 */
	public static int GetUserInfobyID(int nID,OUserInfo pUserInfo)
	{
		int nResult=0;
		if (pUserInfo == null)
		{
			return HW_SDK_USERINFO_NOTEXIST;
		}
		if (pUserInfo.pbImageArray == null || pUserInfo.pFacePos == null)
		{
			return HW_INVALID_ARG;
		}
		int[] nImgNum=new int[1];
		int[] nWidth=new int[1];
		int[] nHeight=new int[1];

		byte[] strName=new byte[USER_NAME_LEN];
		byte[] strPassword=new byte[32];

		nWidth[0] = pUserInfo.nWidth;
		nHeight[0] = pUserInfo.nHeight;
		nImgNum[0] = pUserInfo.nImgNum;

		int[] pnIndex = new int[1];

		nResult =FaceCoreHelper.GetUserInfobyID(nID, pUserInfo.pbImageArray,nImgNum, nWidth, nHeight, pUserInfo.pFacePos, strName, strPassword, pnIndex);
		
		pUserInfo.nWidth = nWidth[0];
		pUserInfo.nHeight = nHeight[0];
		pUserInfo.nImgNum = nImgNum[0] ;
		int i=0;
		for(i=0;i<strName.length;i++)
		{
			if(strName[i]==0)
			{
				byte[] tempString=new byte[i];
				System.arraycopy(strName,0, tempString, 0, i);
				
				try 
				{
					pUserInfo.strID=new String(tempString,"utf8");
				} catch (UnsupportedEncodingException e) 
				{
					e.printStackTrace();
				}
				
				break;
			}
		}
		
		for(i = 0;i < strPassword.length;i++)
		{
			if(strPassword[i]==0)
			{
				byte[] tempString=new byte[i];
				System.arraycopy(strPassword,0, tempString, 0, i);
				
				try 
				{ 
					
					pUserInfo.strPassword=new String(tempString,"utf8");
				} catch (UnsupportedEncodingException e) 
				{
					e.printStackTrace();
				}
				break;
			}
		}

		GetCaptureImage(pUserInfo,nID);
		return nResult;
	}
	
	/**
	 * Same as GetUserInfobyID, but the user is chosen by position. The helper returns that user's
	 * id in pnID[0], and the id is then used to find the image folder.
	 */
	public static int GetUserInfobyIndex(int nIndex,OUserInfo pUserInfo)
	{
		int nResult=0;
		if (pUserInfo == null)
		{
			return HW_SDK_USERINFO_NOTEXIST;
		}
		if (pUserInfo.pbImageArray == null || pUserInfo.pFacePos == null)
		{
			return HW_INVALID_ARG;
		}
		int[] nImgNum=new int[1];
		int[] nWidth=new int[1];
		int[] nHeight=new int[1];
		byte[] strName=new byte[USER_NAME_LEN];
		byte[] strPassword=new byte[32];

		nWidth[0] = pUserInfo.nWidth;
		nHeight[0] = pUserInfo.nHeight;
		nImgNum[0] = pUserInfo.nImgNum;

		int[] pnID = new int[1];
		nResult =FaceCoreHelper.GetUserInfobyIndex(nIndex, pUserInfo.pbImageArray,nImgNum, nWidth, nHeight, pUserInfo.pFacePos, strName, strPassword,pnID);

		pUserInfo.nWidth = nWidth[0];
		pUserInfo.nHeight = nHeight[0];
		pUserInfo.nImgNum = nImgNum[0];

		int i=0;
		for(i = 0;i < strName.length;i++)
		{
			if(strName[i] == 0)
			{
				byte[] tempString=new byte[i];
				System.arraycopy(strName,0, tempString, 0, i);
				
				try 
				{
					pUserInfo.strID=new String(tempString,"utf8");
				} catch (UnsupportedEncodingException e) 
				{
					e.printStackTrace();
				}
				
				break;
			}
		}
		
		for(i = 0;i < strPassword.length;i++)
		{
			if(strPassword[i] == 0)
			{
				byte[] tempString=new byte[i];
				System.arraycopy(strPassword,0, tempString, 0, i);
				
				try 
				{
					
					pUserInfo.strPassword=new String(tempString,"utf8");
				} catch (UnsupportedEncodingException e) 
				{
					e.printStackTrace();
				}
				break;
			}
		}
		GetCaptureImage(pUserInfo,pnID[0]);

		return nResult;
	}
	
	/**
	 * pnKeyPos must come from a prior detection. The result code is normalised: the helper's -8
	 * becomes HW_NOT_VALID_SERIALNUMBER, and 1 becomes 0. When pnScore[0] is not -1, the helper's
	 * distance is converted to a 25 to 100 score by ChangeDistToScore.
	 */
	public static int FaceRecognition(byte[] pbImg,int nWidth,int nHeight,int[] pnKeyPos,int[] pnID,int[] pnScore,int[] pnFtrPos)
	{
		
		
		if(pbImg == null)
			return HW_INVALID_IMG;
		if(pnKeyPos == null)
			return HW_INVALID_ARG;
		if(pnID == null)
			return HW_SDK_USERINFO_ERRID;
		if(pnScore == null)
			return HW_SDK_USERINFO_ERRID;
		if(pnFtrPos == null)
			return HW_SDK_USERINFO_ERRID;
		

		int[] pnDataSize={iSrcAllocSize};
		int nResult = FaceCoreHelper.FaceRecognition(pbImg,nWidth,nHeight,pnKeyPos,pnID,pnScore,pnFtrPos,srcAllocBuffer,pnDataSize);
		if (nResult == -8)
		{
			return HW_NOT_VALID_SERIALNUMBER;
		}
		else
		{
			if (pnScore[0] != -1)
			{
				pnScore[0]=ChangeDistToScore(pnScore[0]);
			}
			if (nResult == 1)
			{
				nResult=0;
			}
			
			return nResult;
		}
	}
	
	/**
	 * nIndex is the byte offset of the source frame in pInYUVImgBuf. pOutBuff must hold at least
	 * nInRectWidth*nInRectHeight*2 bytes, which is the size SaveCaptureImg allocates.
	 */
	public static int CropYUVNV21(byte[] pInYUVImgBuf, int nIndex, int nInImageWidth, int nInImageHeight, int nInRectWidth, int nInRectHeight, int nTop, int nLeft, byte[] pOutBuff)
	{
		if (pInYUVImgBuf == null)
		{
			return HW_INVALID_IMG;
		}
		if (pOutBuff == null)
		{
			return HW_INVALID_ARG;
		}

		return FaceCoreHelper.CropYUVNV21(pInYUVImgBuf, nIndex, nInImageWidth, nInImageHeight, nInRectWidth, nInRectHeight, nTop, nLeft, pOutBuff);

	}
	
	/**
	 * NV12 and NV21 share the Y plane and differ only in the order of the interleaved chroma
	 * pairs, so the Y plane is copied and each chroma byte pair is swapped. For 4x2, bytes 0 to 7
	 * are copied and the pairs at 8 and 10 are swapped. Both arrays need at least
	 * 3*nWidth*nHeight/2 bytes.
	 */
	public static void NV12ToNV21(byte[] pbNV12,byte[] pbNV21,int nWidth,int nHeight)
	{
		  int j=0;
		   
		  int size = nWidth*nHeight;     
		  int total = 3*nWidth*nHeight/2;      
		  System.arraycopy(pbNV12, 0, pbNV21, 0, size); 
		  for(j = size;j<total;j+=2)   
		  {
		     pbNV21[j] = pbNV12[j+1];
		     pbNV21[j+1] = pbNV12[j];    
		  } 
	}
	
	public static int GetFaceFeatureEx(byte[] pbImg,int nWidth,int nHeight,int[] pnKeyPos,byte[] pFrFaceFeature)
	{
		return FaceCoreHelper.GetFaceFeatureEx(pbImg, nWidth, nHeight, pnKeyPos, pFrFaceFeature);
	}
	
	public static int CompareFeature(byte[] pThisFeature,byte[] pReferenceFeature,int[] Frvalue)
	{
		return FaceCoreHelper.CompareFeature(pThisFeature, pReferenceFeature, Frvalue);
	}
	
	public static int CompareSecondFeature(byte[] pThisFeature,byte[] pReferenceFeature,int[] Frvalue)
	{
		return FaceCoreHelper.CompareSecondFeature(pThisFeature, pReferenceFeature, Frvalue);
	}
	
	/**
	 * Returns 0 without calling the helper when the array is null, so a null argument cannot be
	 * told apart from a successful call.
	 */
	public static int GetFeatureSize(int[] FrFaceFeatureLength)
	{
		int nRst=0;
		if(FrFaceFeatureLength!=null)
		{
			nRst= FaceCoreHelper.GetFeatureSize(FrFaceFeatureLength);
		}
		return nRst;
	}
	
	/**
	 * Same flow as AddNewUser, but the user is enrolled from ready-made features in
	 * pbFeatureArray. pUserInfo still supplies the name, the password, and the images that are
	 * saved afterwards.
	 */
	public static int AddUserWithFeatures(OUserInfo pUserInfo,byte[] pbFeatureArray,int nTempletNum,int[] pnID)
	{
		if(pUserInfo==null)
			return HW_SDK_USERINFO_NOTEXIST;
		if(pnID==null)
			return HW_SDK_USERINFO_ERRID;
		if(pUserInfo.pbImageArray==null || pUserInfo.pFacePos==null)
			return HW_INVALID_ARG;

		int nRet=-1;

		byte[] pSrcData= new byte[iSrcAllocSize + 15000];
		int[] pnSize = new int[1];
		nRet=FaceCoreHelper.AddUserWithFeatures(pbFeatureArray, pUserInfo.strID, pUserInfo.strPassword, nTempletNum, pnID, pSrcData, pnSize);
		if(pnID[0]!=-1)
		{
			if(pSrcData!=null &&pSrcData.length>12)
			{
				try 
				{
					FileOutputStream out = new FileOutputStream(innerDataFile+"/hwFeature.dat");
					
					out.write(pSrcData , 0, pnSize[0]);
					out.flush();
					out.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

				int[] nIndex = new int[1];
				GetUserIDCount(nIndex);

				SaveCaptureImg(pUserInfo,pnID[0], nIndex[0]+1);
			}
			ReleaseFaceEngine();
			InitFaceEngine();
		}
		
		return nRet;
	}

	/**
	 * pnKeyPos holds 56 ints per face and pnAge receives 2 ints per face, so both must cover
	 * nDetectFaceNum faces. The helper's return codes are ignored, and the method always returns
	 * 0.
	 */
	public static int GetFaceAge(byte[] pbImg,int nWidth,int nHeight,int[] pnKeyPos,int nDetectFaceNum, int[] pnAge)
	{
		int nResult = 0;
		int[] tempKeyPos = new int[56];
		int[] tempGender = new int[1];
		int[] tempAge = new int[2];
		
		if (nDetectFaceNum > 0)
		{
			for (int i = 0; i< nDetectFaceNum; i++)
			{
				System.arraycopy(pnKeyPos, i*56, tempKeyPos, 0, tempKeyPos.length);
				FaceCoreHelper.GetFaceGenderAndAge(pbImg, nWidth, nHeight, tempKeyPos, tempGender, tempAge, piBuf);
				
				pnAge[i*2]     = tempAge[0];
				pnAge[i*2 + 1] = tempAge[1];
			}
	
		}
	    
	    return nResult;
	}

	/**
	 * For each face, the method fills a new OutputFaceParams with slant, tilt, eye state, age,
	 * child flag and real-world eye positions. pnRst is reused across the three checks, so each
	 * field is read right after its call. The caller's array must have at least nDetectFaceNum
	 * entries.
	 */
	public static int GetOutputFaceParams(byte[] pbImg,int nWidth,int nHeight, int[] pnKeyPos, int nDetectFaceNum, OutputFaceParams[] pnOutputFaceParams)
	{
	    int nResult		= 0;
	    int[] tempKeyPos	= new int[56];
	    int[] pnRst = new int[1];
	    
	    int[] tempGender   = new int[1];
	    int[] tempAge      = new int[2];
	    int[] tempChild    = new int[1];
	    int[] tempFace      = new int[3];
	    int[] tempLeftEye  = new int[2];
	    int[] tempRightEye = new int[2];
	    int[] pnRealOutputParams = new int[8];
	    
	    
	    if ( (nDetectFaceNum > 0) && (pnOutputFaceParams != null))
	    {
	    	for (int i = 0; i< nDetectFaceNum ; i++)
	    	{
	    		pnOutputFaceParams[i] = new OutputFaceParams();
	            pnOutputFaceParams[i].nRealWorldPos = new RealWorldPos();
	            System.arraycopy(pnKeyPos, tempKeyPos.length*i, tempKeyPos, 0, tempKeyPos.length);

		        HwDetectFaceSlant(pbImg,nWidth, nHeight, 2, tempKeyPos, pnRst);
		        pnOutputFaceParams[i].nFaceSlant  = pnRst[0];
	            

		        HwDetectFaceTilt(pbImg, nWidth, nHeight, tempKeyPos,0, pnRst);
		        pnOutputFaceParams[i].nFaceTilt   = pnRst[0];
	            
	            HwJudgeEyeState(pbImg, nWidth, nHeight, tempKeyPos, pnRst);
	            pnOutputFaceParams[i].nEyeState   = pnRst[0];
	            
	        	FaceCoreHelper.GetFaceGenderAndAge(pbImg, nWidth, nHeight, tempKeyPos, tempGender, tempAge, piBuf);
	        	pnOutputFaceParams[i].nAge        = tempAge[0];
	        	pnOutputFaceParams[i].nAgeValue	     = tempAge[1];

	            FaceCoreHelper.ChildDetection(pbImg, nWidth, nHeight, tempKeyPos, tempChild, piBuf);
	            pnOutputFaceParams[i].nChild      = tempChild[0];
	            
	            // The eye points from the key points are converted to real-world values by
	            // GetEyeRealCoord, and the 8 ints it fills are then unpacked by GetRealWorldPos.
	            FaceCoreHelper.GetFaceAndEyePoint(tempKeyPos, tempFace, tempLeftEye, tempRightEye);
	            GetFaceOutputParams(tempLeftEye[0], tempLeftEye[1], tempRightEye[0], tempRightEye[1], nWidth, nHeight, pnRealOutputParams);
	            pnOutputFaceParams[i].nRealWorldPos = GetRealWorldPos(pnRealOutputParams);
	    	}
	    }
	    return nResult;
	}

	public static int HwDetectKeyPoints(byte[] pImg, int nWidth, int nHeight,int nMaxFaceNum, int[] pnDetectFaceNum, int[] pKeyPos)
	{
		return FaceCoreHelper.DetectKeyPoints(pImg, nWidth, nHeight, nMaxFaceNum, pnDetectFaceNum, pKeyPos);
	}
	public static int HwDetectFaceSlant(byte[] pbImg, int nWidth, int nHeight, int nStrictType, int[] pnKeyPos, int[] pnRst)
	{
		return FaceCoreHelper.DetectFaceSlant(pbImg, nWidth, nHeight, nStrictType, pnKeyPos, pnRst);
	}
	public static int HwDetectFaceTilt(byte[] pbImg, int nWidth, int nHeight, int[] pnKeyPos, int nFlag, int[] pnRst)
	{
		return FaceCoreHelper.DetectFaceTilt(pbImg, nWidth, nHeight, pnKeyPos, nFlag, pnRst);
	}
	public static int HwJudgeEyeState(byte[] pbImg, int nWidth, int nHeight, int[] pnKeyPos, int[] pnRst)
	{
		return FaceCoreHelper.DetectEyeState(pbImg, nWidth, nHeight, pnKeyPos, pnRst);
	}
    
	public static int HwJudgeEnviroment(byte[] pbImg,int nWidth, int nHeight, int nFaceNum, int[] pnKeyPos,int[] pnEnv, int[] pnLightValue)
	{
		return FaceCoreHelper.JudgeEnviroment(pbImg, nWidth, nHeight, nFaceNum, pnKeyPos, pnEnv, pnLightValue);
	}
  
	public enum eRrofileRule
	{
		Rrofile_Front,
		Rrofile_Left,
		Rrofile_Right,
		Rrofile_Up,
	    Rrofile_Down,
	}
	/* return eRrofileRule */
	public static eRrofileRule getRrofileRule(int nRule)
	{
	    eRrofileRule eRule = null;
	    switch(nRule)
	    {
		    case 1:
		    	eRule = eRrofileRule.Rrofile_Front;
		       break;
		    case 2:
		    	eRule = eRrofileRule.Rrofile_Left;
		        break;
		    case 3:
		    	eRule = eRrofileRule.Rrofile_Right;
		        break;
		    case 4:
		    	eRule = eRrofileRule.Rrofile_Up;
		        break;
		    case 5:
		    	eRule = eRrofileRule.Rrofile_Down;
		       break;
		}
	    return eRule;
	}
   
    public static int GetFaceOutputParams(int nLeftX, int nLeftY, int nRightX ,
                                       int nRightY, int nWidth, int nHeight, int[] pnRealOutputParams)
    {
    	return FaceCoreHelper.GetEyeRealCoord(nLeftX, nLeftY, nRightX, nRightY, nWidth, nHeight, pnRealOutputParams);
    }

}
