/*
 * Shows the point-to-point transfer test screen by inflating activity_p2p_trans, with no other
 * behaviour.
 */
package com.example.dolitbt;

import android.app.Activity;
import android.os.Bundle;

// 点对点传输测试界面
public class P2PTransActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_p2p_trans);
	}
}
