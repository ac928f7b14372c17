package com.dorvovik.ui.controller;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.dorvovik.AnswerStorage;
import com.dorvovik.MidpResource;
import com.dorvovik.ResourceFileStore;
import com.dorvovik.Script;
import com.dorvovik.net.AnswerPacket;
import com.dorvovik.survey.SurveyHandler;
import com.dorvovik.ui.ReactorButton;

import java.io.File;

/**
 * Shows the object's video (attribute url: a URL or a resource id). With input="1" a button asks
 * the system camera to record an answer video into a new AnswerStorage file.
 */
public class VideoPlayerController extends Re4ctorViewController {
	private static final int REQUEST_VIDEO_CAPTURE = 0x5e01;

	private File videoFile = null;
	private boolean recorded = false;

	public boolean hasVideoInputView() {
		return contentObject.xmlElement.getBooleanAttribute("input", false);
	}

	private String getVideoUrl() {
		return contentObject.xmlElement.getAttribute("url", "");
	}

	public View createContentView() {
		LinearLayout layout = createTextLayout();
		String url = getVideoUrl();
		// A resource id plays from the resource cache; a missing one is fetched and the view rebuilt (resourceLoaded).
		File res_file = url.indexOf("://") == -1 && url.length() > 0 ? ResourceFileStore.getResourceFile(url) : null;
		if (res_file != null && !res_file.exists()) {
			reactorSection.getReactorController().loadResource(url, null);
		} else if (url.length() > 0) {
			VideoView vv = new VideoView(getContext());
			vv.setMediaController(new MediaController(getContext()));
			vv.setVideoURI(res_file != null ? Uri.fromFile(res_file) : Uri.parse(url));
			layout.addView(vv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		}
		if (hasVideoInputView()) {
			Button record = new ReactorButton(getContext());
			record.setText(recorded ? reactorSection.getStyleString("video-rerecord-txt", getStyleClass(), "Record again")
					: reactorSection.getStyleString("video-record-txt", getStyleClass(), "Record video"));
			record.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					recordVideo();
				}
			});
			layout.addView(record);
		}
		return layout;
	}

	public void resourceLoaded(MidpResource rs) {
		super.resourceLoaded(rs);
		if (getVideoUrl().equals(rs.getResourceId())) {
			revalidate();
		}
	}

	private void recordVideo() {
		videoFile = new AnswerStorage().getNewVideoAnswerFile(contentObject.objectId);
		recorded = false;
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(videoFile));
		try {
			getSection().getReactorController().getRootActivity().startActivityForResult(intent, REQUEST_VIDEO_CAPTURE);
		} catch (ActivityNotFoundException e) {
			showMessage(reactorSection.getStyleString("video-no-camera-txt", getStyleClass(), "No camera available"));
		}
	}

	/** Called by the root activity with the camera's result. */
	public void onActivityResult(int request_code, int result_code, Intent data) {
		if (request_code == REQUEST_VIDEO_CAPTURE && result_code == Activity.RESULT_OK) {
			recorded = true;
			revalidate();
		}
	}

	/** Shown again, the screen keeps the recording that its answer names. */
	public void setInitialValueFromAnswerPacket(AnswerPacket ap) {
		if (ap.inputAnswer != null) {
			videoFile = new File(ap.inputAnswer);
			recorded = true;
		}
	}

	/** The recording must have come back, into a file that is not empty (AnswerStorage creates it empty). */
	public boolean validateAnswer(boolean show_message) {
		boolean valid = recorded && videoFile.length() > 0;
		if (!valid && show_message) {
			showMessage(reactorSection.getStyleString("video-must-record-txt", getStyleClass(), "Please record a video"));
		}
		return valid;
	}

	/**
	 * With a video input the survey goes on only once there is a recording: gotonext checks only
	 * input screens, and this screen is none.
	 */
	public void invokeTarget(String target) {
		if (Script.isMacro(target, SurveyHandler.TARGET_MACRO_GOTO_NEXT) && hasVideoInputView() && !validateAnswer(false)) {
			return;
		}
		super.invokeTarget(target);
	}

	/**
	 * A text packet whose answer is the absolute path of the recorded file: AnswerStorage retains
	 * and releases answers by that path.
	 */
	public AnswerPacket getAnswerPacketWithVideoInfo(String answer_id) {
		return new AnswerPacket(reactorSection.getId(), answer_id, videoFile == null ? null : videoFile.getAbsolutePath());
	}
}
