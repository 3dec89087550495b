/*
 * Demo screen that starts, polls and stops one BitTorrent download through the application-wide
 * DolitBT engine. The start button reads a torrent path or magnet-style URL from the text field
 * and, depending on the checked radio button, opens a task whose handle is kept in
 * m_downloadHandle. The stop button, the P2P test button and onDestroy release that task. A Timer
 * fires every second on a background thread and posts a message to a main-thread Handler, which
 * reads the task's status and rewrites the result text. Long-pressing that text offers to copy it
 * to the clipboard.
 */
package com.example.dolitbt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.dolit.DLBT.DLBT_DOWNLOAD_STATE;
import cn.dolit.DLBT.DLBT_FILE_ALLOCATE_TYPE;
import cn.dolit.DLBT.DOWNLOADER_INFO;
import cn.dolit.utils.common.Utils;

import com.yanzhenjie.permission.Action;
import com.yanzhenjie.permission.AndPermission;
import com.yanzhenjie.permission.Rationale;
import com.yanzhenjie.permission.RequestExecutor;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint({ "SdCardPath", "HandlerLeak", "ShowToast" })
public class MainActivity extends Activity {

	protected static final String TAG = "DolitBTDemo/";
	// 点量BT下载组件handle
	private int m_downloadHandle;
	
	private EditText m_torrentPathEt;//种子路径输入框
	private TextView m_resultTv = null;//TextView 文本框用来显示下载信息
	private Button m_startBtn;//开始下载按钮
	private Button m_stopBtn;//停止下载按钮
	private Button m_p2ptransTestBtn;//点对点传输测试按钮
	
	private RadioButton m_radioButtonPath;
	private RadioButton m_radioButtonMagnet;
	private RadioGroup m_radioGroupBTUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		m_downloadHandle=0;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		m_torrentPathEt = findViewById(R.id.torrent_path);
		m_resultTv = findViewById(R.id.result_tv);
		m_resultTv.setMovementMethod(ScrollingMovementMethod.getInstance());  //下载信息显示为滚动状态
		m_startBtn = findViewById(R.id.start_btn);
		m_stopBtn = findViewById(R.id.stop_btn);
		m_p2ptransTestBtn = findViewById(R.id.buttonTestP2PTrans);
		// Stop starts disabled because no task exists yet; the click handlers below keep the two
		// buttons in opposite states.
		m_stopBtn.setEnabled(false);

		m_torrentPathEt.setText(getCacheDir()+"/test.torrent");//初始的种子或磁力链接路径
		m_radioButtonPath=findViewById(R.id.radioButtonPath);
		m_radioButtonMagnet = findViewById(R.id.radioButtonMagnet);
		m_radioGroupBTUrl=findViewById(R.id.radioGroupBTUrl);
		// The radio buttons only rewrite the text field; StartDownload reads the group's checked
		// id at start time, so an edited field is still handled according to the checked button.
		m_radioButtonPath.setOnClickListener(new Button.OnClickListener(){
					@Override
					public void onClick(View v) {
						m_torrentPathEt.setText(getCacheDir()+"/test.torrent");
						
					}
			
		});
		m_radioButtonMagnet.setOnClickListener(new Button.OnClickListener(){
			@Override
			public void onClick(View v) {
				m_torrentPathEt.setText("DLBT:?xt=urn:btih:4ERKUDQ5DFPMZWZYISPR53OW2DKUODBP&dn=GMXGM3DW&tr=OVSHAORPF5SGK3LPFZTGY5TVOJWC4Y3OHI4DAOBQF5QW43TPOVXGGZI=");
				
			}
		});
		
		m_torrentPathEt.setText(getCacheDir()+"/test.torrent");//初始的种子或磁力链接路径
		
		m_startBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				m_resultTv.setText("");
				String torrentPath = m_torrentPathEt.getText().toString();
				
				// An empty field starts nothing and leaves both buttons as they were.
				if(torrentPath!=null && torrentPath.length() > 0) {
					StartDownload(torrentPath);//启动下载种子
					m_stopBtn.setEnabled(true);
					m_startBtn.setEnabled(false);
				}
			}
		});
		
		m_stopBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				m_resultTv.setText("");
				StopDownload();//停止下载
				m_stopBtn.setEnabled(false);
				m_startBtn.setEnabled(true);
			}
		});
		
		m_p2ptransTestBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0)
			{
				// Opening the P2P test screen also releases this screen's task and resets the
				// buttons, just as pressing Stop does.
				Intent intent = new Intent(MainActivity.this, P2PTransActivity.class);
				startActivity(intent);
				StopDownload();//停止下载
				m_stopBtn.setEnabled(false);
				m_startBtn.setEnabled(true);
			}
		});
		
		// The TimerTask runs on the timer's own thread, so it only posts a message; the view is
		// updated later by mHandler on the main thread.
		timer = new Timer();
		timer.schedule(task, 1000, 1000);// 1s后启动任务,每1s执行一次
		
		m_resultTv.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				ShowCopyDialog();
				// Returning false leaves the long press unconsumed, so other long-click handling
				// on the view still runs.
				return false;
			}
		});
		
		requestPermissionNeeded();
		
	}
	
	/**
	 * @Description: 请求权限
	 */
	private void requestPermissionNeeded(){
		// The toast is built once here so the denial callback only has to show it.
		final Toast t = Toast.makeText(this,"拒绝权限，可能会影响APP使用",Toast.LENGTH_SHORT);
		// The rationale callback resumes the request at once without showing any explanation, and
		// a denial only shows the toast, so nothing here blocks a later download attempt.
		AndPermission.with(this).runtime()
				.permission("android.permission.WRITE_EXTERNAL_STORAGE","android.permission.ACCESS_NETWORK_STATE")
				.onDenied(new Action<List<String>>() {
					@Override
					public void onAction(List<String> data) {
						t.show();
					}
				})
				.rationale(new Rationale<List<String>>(){
					@Override
					public void showRationale(Context context, List<String> data, final RequestExecutor executor) {
						executor.execute();
					}
				})
				.start();
	}
	
	//开始下载
	protected void StartDownload(String torrentPath) {

		// The engine is created lazily on the first start; initDolitBT also starts the kernel if
		// it is not running.
		MainApplication app=(MainApplication)getApplication();
		if(app.mDolitBT==null)
			app.initDolitBT();

		//下载文件保存路径
		final String outPath = getCacheDir() + "/";
		//若任务存在则先释放再启动
		if(m_downloadHandle != 0)
			app.mDolitBT.DLBT_Downloader_Release(m_downloadHandle, 0);
		
		// Cleared right after the release so that, if neither radio button is checked or
		// initialisation fails, the field holds zero rather than a released handle.
		m_downloadHandle = 0;
		
		Log.i(TAG, "To start download");

		// 启动下载，任务句柄保存在m_downloadHandle变量中
		if(m_radioGroupBTUrl.getCheckedRadioButtonId()==R.id.radioButtonPath){
			// Path mode opens a local torrent file; downloaded files go under the cache directory
			// with sparse allocation.
			m_downloadHandle = app.mDolitBT.DLBT_Downloader_Initialize(torrentPath, outPath, "", DLBT_FILE_ALLOCATE_TYPE.FILE_ALLOCATE_SPARSE, 
					false, false, null, null, false, false );
		}
		else if(m_radioGroupBTUrl.getCheckedRadioButtonId()==R.id.radioButtonMagnet){
			// Magnet mode passes the field's text to the URL initializer with the same output
			// directory and allocation type.
			m_downloadHandle = app.mDolitBT.DLBT_Downloader_Initialize_FromUrl(torrentPath, outPath, "", DLBT_FILE_ALLOCATE_TYPE.FILE_ALLOCATE_SPARSE, 
				false, "", false,   false );
		}
		
		
		Log.i(TAG, "start finished: " + m_downloadHandle);
		
		// A zero handle is the failure result here; this message stays on screen because
		// ShowDownloadInfo returns early while the handle is zero.
		if(m_downloadHandle == 0){
			m_resultTv.setText("启动下载失败");
			return;
		}
	}

	//停止下载
	protected void StopDownload() {
		
		// Nothing is released when no task is open; if the engine was never created, the handle is
		// left unchanged.
		if(m_downloadHandle != 0) {
			MainApplication app=(MainApplication)getApplication();
			if(app.mDolitBT==null)
				return;
			Log.i(TAG, "To Stop task: " + m_downloadHandle);
			app.mDolitBT.DLBT_Downloader_Release(m_downloadHandle, 0);
			Log.i(TAG, "stop finished: " + m_downloadHandle);
			m_downloadHandle = 0;
		}
		
	}
	
	// 处理Timer发来的消息
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// What 1 is the only code the timer sends; other messages are passed on to the base
			// handler.
			if (msg.what == 1) {
				// 刷新显示下载信息
				ShowDownloadInfo();
			}
			super.handleMessage(msg);
		}
	};

	// Timer
	private Timer timer;
	private TimerTask task = new TimerTask() {
		@Override
		public void run() {
			Message message = new Message();
			message.what = 1;
			// sendMessage queues the message on the main thread, where mHandler refreshes the
			// text.
			mHandler.sendMessage(message);
		}
	};
	
	//刷新显示下载信息
	public void ShowDownloadInfo() {
		// Runs every second, so each guard just skips the current tick: no task, no view, or no
		// engine.
		if(m_downloadHandle==0)
			return;
		MainApplication app=(MainApplication)getApplication();
		if(m_resultTv==null || app.mDolitBT==null)
			return;
		
		// A null result leaves the previous text on screen until a later tick succeeds.
		DOWNLOADER_INFO downloaderInfo = app.mDolitBT.DLBT_GetDownloaderInfo(m_downloadHandle);

		if (downloaderInfo == null)
			return;
		
		DLBT_DOWNLOAD_STATE state = downloaderInfo.state;

		String strDisplay = "";

		strDisplay += "当前状态：";
		// 显示文件下载状态
		switch (state) {
		case BTDS_QUEUED:
			strDisplay += "初始化";
			break;
		case BTDS_CHECKING_FILES:
			strDisplay += "检查文件";
			break;
		case BTDS_DOWNLOADING_TORRENT:
			strDisplay += "获取种子";
			break;
		case BTDS_DOWNLOADING:
			strDisplay += "下载中";
			break;
		case BTDS_PAUSED:
			strDisplay += "暂停";
			break;
		case BTDS_FINISHED:
			strDisplay += "下载完成";
			break;
		case BTDS_SEEDING:
			strDisplay += "供种中";
			break;
		case BTDS_ALLOCATING:
			strDisplay += "分配存储空间";
			break;
		case BTDS_ERROR:
			// In the error state, the engine's last error text for this task follows the label.
			strDisplay += "遇到错误：";
			strDisplay += app.mDolitBT
					.DLBT_Downloader_GetLastError(m_downloadHandle);
			break;
		default:
			break;
		}
		strDisplay += "  文件大小："
				+ Utils.getDisplayFileSize(downloaderInfo.totalFileSize);
		strDisplay += "  已经下载："
				+ Utils.getDisplayFileSize(downloaderInfo.totalDownloadedBytes);
		strDisplay += "  当前进度："
				+ Utils.floatToStr(downloaderInfo.currentTaskProgress) + "% ";

		// Remaining bytes divided by bytes per second gives the seconds left; for example,
		// 50,000,000 bytes left at 1,000,000 B/s gives 50 s.
		long uLeft = downloaderInfo.totalFileSize
				- downloaderInfo.totalDownloadedBytes;
		String strLeftTime = "";
		// At zero speed the division is skipped and the remaining-time field stays blank.
		if (downloaderInfo.downloadSpeed > 0) {
			strLeftTime = Utils.secondToStr(uLeft
					/ downloaderInfo.downloadSpeed);
		}
		
		strDisplay += "  剩余时间：" + strLeftTime;
		strDisplay += "  下载速度："
				+ Utils.getDisplayFileSize(downloaderInfo.downloadSpeed) + "/s ";
		strDisplay += "  上传速度："
				+ Utils.getDisplayFileSize(downloaderInfo.uploadSpeed) + "/s ";
		m_resultTv.setText(strDisplay);
	}
	
	// 长按显示的信息拷贝到粘贴板
	public Dialog ShowCopyDialog() {
		String[] items = { "复制" };
		// The single item copies whatever status text is shown at that moment; only Cancel or the
		// item closes the dialog, because outside touches are disabled below.
		Dialog dialog = new AlertDialog.Builder(this).setTitle("提示")
				.setNegativeButton("取消", null)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String strInfo = m_resultTv.getText().toString();
						copy(strInfo, getBaseContext());
						Toast.makeText(getBaseContext(), "文本已复制到粘贴板",
								Toast.LENGTH_SHORT).show();
					}
				}).create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();

		return dialog;
	}
	
	@SuppressLint("NewApi")
	public static void copy(String message, Context context) {
		ClipboardManager cmb = (ClipboardManager) context
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// The text is trimmed before it is placed on the clipboard.
		cmb.setText(message.trim()); //将内容放入粘贴管理器,在那里内容就可以随便粘贴了
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the task and the timer so they do not outlive the screen.
		timer.cancel();
		StopDownload();
	}
}
