/*
 * Shows the talkback and audio buttons inside one of four video activities and keeps the audio
 * button in step with the host. onAttach stores the host in the one field matching its type and
 * leaves the other three null. onActivityCreated and each audio click read that host's
 * m_bIsOpenAudio to set the button text and background. The talkback button shows views from the
 * host's layout and plays the TalkBack given through setTalkBack, which must be set before that
 * button is pressed.
 */
package com.quarevex.defense;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.activity.defense.MaAlarmVideoActivity;
import com.activity.defense.MaFishEyeActivity;
import com.activity.defense.MaIpcVideoActivity;
import com.activity.defense.MaVideoActivity;
import com.britenex.R;
import com.tech.util.ButtonUtil;
import com.view.TalkBack;

public class MaTalkbackFragment extends Fragment {
    /**
     * onAttach sets at most one of these four fields, so every later step checks each of them for
     * null.
     */
    private MaVideoActivity m_videoActivity;
    private MaFishEyeActivity m_fishEyeActivity;
    private MaIpcVideoActivity m_ipcVideoActivity;
    private MaAlarmVideoActivity m_alarmVideoActivity;

    private Button m_btnCtrlOpenAudio;
	private TextView m_tvCtrlOpenAudio;
	private TalkBack m_talkBack;
	
	@Override
	public void onAttach(Activity activity) {
		// A host that is none of the four types leaves every field null, and then the audio button
		// and initial sync do nothing.
		if(activity instanceof MaVideoActivity)
			m_videoActivity = (MaVideoActivity) activity;
		else if(activity instanceof MaFishEyeActivity)
			m_fishEyeActivity = (MaFishEyeActivity) activity;
        else if(activity instanceof MaIpcVideoActivity)
            m_ipcVideoActivity = (MaIpcVideoActivity)activity;
        else if(activity instanceof MaAlarmVideoActivity)
            m_alarmVideoActivity = (MaAlarmVideoActivity)activity;
		super.onAttach(activity);
	}
	 
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fregment_ma_talkback, container, false);

		ButtonUtil.setButtonListenerEx(view, R.id.btn_talkback, m_onClickListener);

		m_tvCtrlOpenAudio = (TextView) view.findViewById(R.id.tv_ctrl_open_audio);
		// setButtonListenerEx returns the Button, which is kept so videoCtrlAudio can change its
		// background.
		m_btnCtrlOpenAudio = ButtonUtil.setButtonListenerEx(view, R.id.btn_ctrl_audio, m_onClickListener);
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// onCreateView has already run here, so the views that videoCtrlAudio changes exist for
		// the initial sync.
		if(m_videoActivity != null)
			videoCtrlAudio(m_videoActivity.m_bIsOpenAudio);
		if(m_fishEyeActivity != null)
			videoCtrlAudio(m_fishEyeActivity.m_bIsOpenAudio);
		if(m_ipcVideoActivity != null)
			videoCtrlAudio(m_ipcVideoActivity.m_bIsOpenAudio);
		if(m_alarmVideoActivity != null)
			videoCtrlAudio(m_alarmVideoActivity.m_bIsOpenAudio);
		super.onActivityCreated(savedInstanceState);
	}
	 
	public void setTalkBack(TalkBack talkBack) {
		this.m_talkBack = talkBack;
	}
	
	/**
	 * 更新音频开关的文字和按钮背景
	 * @param bIsOpenAudio 音频是否已开启
	 */
	public void videoCtrlAudio(boolean bIsOpenAudio) {
		// The isAdded check lets a host call this while the fragment is detached without reaching
		// getResources; true sets the close text with the replay_open_audio background, false the
		// open text with replay_close_audio.
		if (isAdded()) {
			if (bIsOpenAudio) {
				m_tvCtrlOpenAudio.setText(R.string.vedio_close_video);
				m_btnCtrlOpenAudio.setBackground(getResources().getDrawable(R.drawable.replay_open_audio));
			} else {
				m_tvCtrlOpenAudio.setText(R.string.vedio_open_video);
				m_btnCtrlOpenAudio.setBackground(getResources().getDrawable(R.drawable.replay_close_audio));
			}
		}
	}

	/**
	 * 按键监听
	 */
	View.OnClickListener m_onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_talkback:
				// These views are looked up in the host activity's layout, not in this fragment's
				// view.
				getActivity().findViewById(R.id.ll_talkback).setVisibility(View.VISIBLE);
				getActivity().findViewById(R.id.btn_close).setVisibility(View.VISIBLE);
				m_talkBack.play();
				break;
			case R.id.btn_ctrl_audio:
				// The host's videoCtrlAudio gets its current flag, and the flag is read again
				// afterwards, so the button shows whatever value the host holds after that call.
				if(m_videoActivity != null){
					m_videoActivity.videoCtrlAudio(m_videoActivity.m_bIsOpenAudio);
					videoCtrlAudio(m_videoActivity.m_bIsOpenAudio);
				}
				
				if(m_fishEyeActivity != null){
					m_fishEyeActivity.videoCtrlAudio(m_fishEyeActivity.m_bIsOpenAudio);
					videoCtrlAudio(m_fishEyeActivity.m_bIsOpenAudio);
				}
                if(m_ipcVideoActivity != null){
                    m_ipcVideoActivity.videoCtrlAudio(m_ipcVideoActivity.m_bIsOpenAudio);
                    videoCtrlAudio(m_ipcVideoActivity.m_bIsOpenAudio);
                }
                if(m_alarmVideoActivity != null){
                    m_alarmVideoActivity.videoCtrlAudio(m_alarmVideoActivity.m_bIsOpenAudio);
                    videoCtrlAudio(m_alarmVideoActivity.m_bIsOpenAudio);
                }
				break;
			}
		}
	};
}
