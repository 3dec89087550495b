/*
 * Application object that owns the single DolitBT engine shared by the screens and controls its
 * start and shutdown. On process start it copies the bundled test.torrent asset into the cache
 * directory, so the main screen's default path names a real file. initDolitBT creates the engine
 * and checks the API key once, then starts the kernel; mBInit records whether the kernel is
 * running, so Shutdown stops it only after a start and a later initDolitBT can start it again.
 */
package com.example.dolitbt;

import android.app.Application;
import android.util.Log;
import android.widget.Toast;

import cn.dolit.DLBT.DLBT_KERNEL_START_PARAM;
import cn.dolit.DLBT.DolitBT;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class MainApplication extends Application {

	protected static final String TAG = "DolitBTDemoApp/";

	public static MainApplication m_this = null;
	
	public DolitBT mDolitBT = null;// 声明一个点量BT组件
	/**
	 * True between DLBT_Startup and Shutdown; it prevents starting or shutting down the kernel
	 * twice.
	 */
	private boolean mBInit = false;
	
	@Override
	public void onCreate() {
		super.onCreate();
		m_this = this;
		// 把assets中的种子文件拷贝到缓存目录
		String torrentPath=getCacheDir()+"/test.torrent";
		try (InputStream is = getResources().getAssets().open("test.torrent");
				FileOutputStream fos = new FileOutputStream(new File(torrentPath))) {
			byte[] buffer = new byte[1024];
			int len = 0;
			// read returns -1 at end of stream; only len bytes are written because the last chunk
			// may not fill the buffer.
			while ((len = is.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
		} catch (IOException e) {
			// A failed copy is only logged, and the app keeps running.
			e.printStackTrace();
		}
	}
	
	public void onDestroy() {
		Shutdown();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
		onDestroy();
	}

	public static final String strDolitParseKey1 = "YOUR_DOLIT_API_KEY_1";
	public static final String strDolitParseKey2 = "YOUR_DOLIT_API_KEY_2";
	
	//初始化DolitBT组件
	public void initDolitBT() {
		if(mDolitBT==null) {
			mDolitBT = new DolitBT(this);
			
			//解析Key
			int retExtract = mDolitBT.InitAPIKey(strDolitParseKey1, strDolitParseKey2);
			// -4 is reported as a key or package authorization failure, and any other nonzero code
			// as a generic init error; both cases only warn, so the kernel is still started below.
			if(retExtract == -4) {
				Log.e(TAG, "InitAPIKey Error, please check your apk key!");
				Toast.makeText(getApplicationContext(), "您的Keystore和包名未被点量BT授权，请联系点量软件获取正确的授权Key!", Toast.LENGTH_LONG).show();
			} else if (retExtract != 0) {
				Log.e(TAG, "InitAPIKey failed, please check your env!");
				Toast.makeText(getApplicationContext(), "点量BT组件模块 初始化错误!,ret:"+retExtract, Toast.LENGTH_LONG).show();
			}
		}
		
		if(!mBInit) {
			DLBT_KERNEL_START_PARAM kernelStartParam = new DLBT_KERNEL_START_PARAM();
			// The kernel is given the port range 9010 to 9020 and starts with VOD mode on.
			kernelStartParam.startPort = 9010;
			kernelStartParam.endPort = 9020;
			kernelStartParam.bVODMode = 1;//开启VOD模式
			mDolitBT.DLBT_Startup(kernelStartParam, "", false, "");
			mBInit = true;
		}
	}
	
	//释放DolitBT组件
	public void Shutdown() {
		if(mDolitBT!=null && mBInit)
			mDolitBT.DLBT_Shutdown();
		mBInit = false;
	}
}
