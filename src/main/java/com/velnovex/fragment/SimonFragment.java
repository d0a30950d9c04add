/*
 * Runs a memory game. Each round adds one random color index to a sequence, plays the whole
 * sequence on the experience's light groups, then lets the player repeat it on a SimonButton.
 * Playback runs on a single-thread executor whose last task posts endSequence to the main thread;
 * endSequence creates an iterator that onButtonClickedAtIndex advances one press at a time. A
 * correct final press starts the next round, and a wrong press ends the game with a score equal to
 * the sequence length. Pausing shuts the executor down and keeps its unstarted tasks in
 * pauseState, and resuming submits them to a fresh executor.
 */
package com.velnovex.fragment;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.velnovex.activity.BaseACBActivity;
import com.velnovex.dialogs.VelnovexDialog;
import com.velnovex.interfaces.CompletionCallback;
import com.velnovex.manager.PatternManager;
import com.velnovex.models.ErrorInfo;
import com.velnovex.models.Group;
import com.velnovex.models.Velnovex;
import com.velnovex.models.Pattern;
import com.velnovex.models.PatternGroup;
import com.velnovex.models.experiences.SimonExperience;
import com.velnovex.sdk.VelnovexPacking;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.views.SimonButton;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SimonFragment extends BaseFragment implements View.OnClickListener, SimonButton.OnButtonClickListener {
	/**
	 * Fade time in ms for the label and the button. PATTERN_DELAY is how long each color stays on
	 * and then off, so playing round n takes 2n seconds of delays; round 3 takes 6 s.
	 */
	private static final int ANIM_TIME = 600;
	private static final int PATTERN_DELAY = 1000;
	
	/**
	 * One thread, so queued playback steps run strictly in the order they were submitted. It is
	 * replaced with a new pool when a paused game resumes, because a shut-down executor accepts no
	 * work.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(1);
	
	private SimonExperience experience;
	private TextView pauseLabel;
	private TextView scoreLabel;
	private Button pauseButton;
	private SimonButton simonButton;
	/**
	 * Color indexes in play order. sequenceIterator walks them while the player answers; it is
	 * null before the first playback ends and is set to null after each completed round.
	 */
	private List<Integer> sequence = new ArrayList<Integer>();
    private Iterator<Integer> sequenceIterator;
	private Pattern pattern;
	/**
	 * Tasks that had not started when shutdownNow ran; null until the first pause.
	 */
	private List<Runnable> pauseState;
	
	public SimonExperience getExperience() {
		return experience;
	}

	public void setExperience(SimonExperience experience) {
		this.experience = experience;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.fragment_simon, null);
		
		pauseLabel = (TextView) mView.findViewById(R.id.simon_pause_label);
		scoreLabel = (TextView) mView.findViewById(R.id.simon_score_label);		
		pauseButton = (Button) mView.findViewById(R.id.simon_pause_button);
		simonButton = (SimonButton) mView.findViewById(R.id.simon_button);
		// setExperience must be called before the view is created. The theme also selects the
		// Pattern whose color schemes set the range of the random indexes.
		simonButton.setTheme(getExperience().getTheme());
		simonButton.setButtonClickListener(this);
		pauseButton.setOnClickListener(this);		
		
		HashMap<String, Pattern> patternMap = PatternManager.sharedManager().patternDictionaryForGroup(PatternGroup.PatternGroupSimon);
		pattern = patternMap.get(experience.getTheme());
		
		return mView;
	}

	@Override
	public void onResume() {
		super.onResume();
		
		((BaseACBActivity) getActivity()).getActionBar().setHomeAsUpIndicator(R.drawable.back_arrow);
		((BaseACBActivity) getActivity()).isACBHomeBackEnabled = true;
		
		simonButton.setAlpha(0f);
		// If the theme is already loaded, the game starts at once. Otherwise the callback starts
		// it on the main thread 2000 ms after completion, whatever the success flag says.
		boolean hasLoadedTheme = experience.checkHasLoadedTheme(new CompletionCallback() {
			@Override
			public void onCompletion(boolean success, ErrorInfo errorInfo) {
                VelnovexApp.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        startGame();
                    }
                }, 2000L);
			}
		});
		if (hasLoadedTheme) {
			startGame();
		}
	}
	
	@Override
	public boolean onBackPressed() {
		pauseGame();
		return super.onBackPressed();
	}

	private void startGame() {
		for (Velnovex velnovex : experience.getIlumis()) {
			// Brightness is multiplied by 255 and truncated, so 0.5 gives (int) 127.5 = 127.
			VelnovexSDK.sharedManager().setBrightness(velnovex.getMacAddress(), (int) (experience.getBrightness() * 255));
		}
		// A new game starts from an empty sequence, so the first label reads "Round 1".
		sequence.clear();
		startSequence();
	}
	
	private void pauseGame() {
		if (pauseButton  != null) {
            pauseButton.setText("Resume");
        }
		ViewPropertyAnimator.animate(pauseLabel).alpha(1f).setDuration(100);
		ViewPropertyAnimator.animate(scoreLabel).alpha(0f).setDuration(100);
		
		// shutdownNow interrupts the step that is playing: its Thread.sleep throws, the exception
		// is caught, and that step ends early. Steps still queued are returned and kept for
		// resume.
		pauseState = executorService.shutdownNow();
	}
	
	private void resumeGame() {
		pauseButton.setText("Pause");
		ViewPropertyAnimator.animate(pauseLabel).alpha(0f).setDuration(100);
		// No playback steps are pending, so control goes back to the player, or the interrupted
		// round is started again, with a fresh executor.
		if (pauseState == null || pauseState.size() <= 0) {
			executorService = Executors.newFixedThreadPool(1);
			// A null iterator means the player had not started answering, so startSequence runs
			// again. It appends one more color before replaying.
			if (sequenceIterator == null) {
				startSequence();
			} else {
				setButtonsEnabled(true);
			}
			return;
		}
		
		// The saved tasks are resubmitted in their original order, so the last one still posts
		// endSequence.
		if (executorService.isShutdown()) {
			ViewPropertyAnimator.animate(scoreLabel).alpha(1f).setDuration(100);
			executorService = Executors.newFixedThreadPool(1);
			for (Runnable runnable : pauseState) {
				executorService.submit(runnable);
			}
		}
	}
	
	private void startSequence() {
		setButtonsEnabled(false);
		// The label shows size+1 because the new color is appended only after the fade. With 2
		// colors it shows Round 3, then queues 3 steps plus the endSequence task.
		scoreLabel.setText(Html.fromHtml("<big>Round " + (sequence.size() + 1) + "</big><br><small>Remember the Colors!</small>"));
		ViewPropertyAnimator.animate(scoreLabel).alpha(1f).setDuration(ANIM_TIME);
		ViewPropertyAnimator.animate(simonButton).alpha(0f).setDuration(ANIM_TIME).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
                // A pause during the fade leaves the executor shut down, so no color is added and
                // nothing is queued.
                if (!executorService.isShutdown()) {
                    // The index is from 0 to one less than the number of color schemes in the
                    // pattern.
                    sequence.add(new Random().nextInt(pattern.getColorSchemes().size()));
                    for (final Integer index : sequence) {
                        executorService.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    sendColorIndexToBulbs(index);
                                    Thread.sleep(PATTERN_DELAY);
                                    // The -1 step turns the groups off between colors, so a
                                    // repeated index shows as two separate flashes.
                                    sendColorIndexToBulbs(-1);
                                    Thread.sleep(PATTERN_DELAY);
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                            }
                        });
                    }
                    // Queued after all color steps, so endSequence runs on the main thread only
                    // once playback has finished.
                    executorService.execute(new Runnable() {
                        @Override
                        public void run() {
                            VelnovexApp.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    endSequence();
                                }
                            }, 0L);
                        }
                    });
                }
			}
		});
	}
	
	private void endSequence() {
		// A fresh iterator starts matching the player's presses at the first color.
		sequenceIterator = sequence.iterator();
		ViewPropertyAnimator.animate(scoreLabel).alpha(0f).setDuration(ANIM_TIME);
		ViewPropertyAnimator.animate(simonButton).alpha(1f).setDuration(ANIM_TIME).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				setButtonsEnabled(true);
			}
		});
	}
	
	private void setButtonsEnabled(boolean enabled) {
		simonButton.setEnabled(enabled);
	}
	
	/**
	 * Builds one identical command per group, in the same order as groupIDs: turnOff for a
	 * negative index, otherwise the predefined color at that index. The common API header is
	 * removed from each command before the batch is sent.
	 */
	private void sendColorIndexToBulbs(int index) {
		ArrayList<Integer> groupIDs = new ArrayList<Integer>();
		ArrayList<byte[]> cmds = new ArrayList<byte[]>();
		
		for (Group group : getExperience().getGroups()) {
			groupIDs.add(group.getiLumiGroupID());
		
			if (index < 0) {
				cmds.add(VelnovexPacking.removeAPICommonHeader(VelnovexPacking.turnOff()));
			}
			else {
                cmds.add(VelnovexPacking.removeAPICommonHeader(VelnovexPacking.setPredefineColor(index)));
			}
		}
		
		VelnovexSDK.sharedManager().setMultiPackedGroupCmd(groupIDs, cmds);
        VelnovexSDK.sharedManager().setMultiPackedGroupCmd(groupIDs, cmds);
    }
	
	private void gameOver() {
		// The score is the sequence length, which is the round being played at the wrong press; a
		// miss in round 4 scores 4.
		final int score = sequence.size();
		if (getExperience().isScoreHigh(score)) {
			VelnovexDialog.showTextInputDialog(R.id.Dialog_Experience_Message, "Congratulations!", "You got to round " + score + "!\n Enter your name below to track your score", 
                    "Ok", "Cancel", experience.getScoreName(), new VelnovexDialog.DialogTextResultCallback() {
				@Override
				public void dialogFinishedWithResult(int tag, String text) {
					// Tag 1 saves the score under the entered name. Every tag then leaves the
					// screen.
					if (tag == 1) {
						experience.addHighScore(score, text);
					}
					((BaseACBActivity) getActivity()).onBackPressed();
				}
			});
		}
		else {
			VelnovexDialog.showAlertDialog(R.id.Dialog_Experience_Message, "Game Over!", "You got to round " + score,
                    "Ok", false, new VelnovexDialog.DialogResultCallback() {
				@Override
				public void dialogFinishedWithResult(int tag) {
					((BaseACBActivity) getActivity()).onBackPressed();
				}
			});
		}
	}
	
	@Override
	public void onButtonClickedAtIndex(int btnIndex) {
        // Needs sequenceIterator to be set; endSequence sets it before enabling the button.
        // Comparing btnIndex with the Integer unboxes it, so values are compared. A correct press
        // before the end of the sequence just waits for the next press.
        Integer index = sequenceIterator.next();
        if (btnIndex == index) {
			if (!sequenceIterator.hasNext()) {
                sequenceIterator = null;
				startSequence();
			}
			
		}
		else {
			gameOver();
		}

	}

	@Override
	public void onClick(View v) {
		super.onClick(v);

		// The button text holds the state. "Pause" means the game is running, and any other text,
		// such as "Resume", means it is paused.
		if (pauseButton.getText().toString().equalsIgnoreCase("Pause")) {
			pauseGame();
		} else {
			resumeGame();
		}
	}

	@Override
	public boolean shouldAnimate() {
		return true;
	}
}
