/*
 * Sends packed command bytes to sets of devices by MAC, one command at a time, and reports the
 * outcome through one CompletionCallback. Callers add commands, merging any with identical bytes,
 * then call start once. start splits each command into connected and remote MAC groups and hands
 * off to processQueue. processQueue checks reachability, sends the request, and arms a timeout.
 * Each command's macAddrArray holds its pending MACs: a success or failure removes a MAC, a
 * failure also records it in failedMacAddrArray, and an empty pending list advances the iterator.
 * When the iterator runs out, finish either calls back with success or shows a retry prompt.
 */
package com.velnovex.utils;

import android.util.Log;

import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.velnovex.dialogs.VelnovexDialog;
import com.velnovex.interfaces.CompletionCallback;
import com.velnovex.manager.GroupManager;
import com.velnovex.models.ErrorInfo;
import com.velnovex.models.Velnovex;
import com.velnovex.sdk.VelnovexSDK;
import com.velnovex.sdk.callbacks.GetBytesCallBack;
import com.velnovex.sdk.callbacks.MacAddressListReachableCallback;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends packed commands to sets of velnovex by MAC address, one command at a time, tracking each MAC
 * as pending, succeeded or failed, and ends with one callback or a failure prompt.
 */
public class PackedCommandQueue implements VelnovexDialog.DialogTimeoutListener {

	/**
	 * With this value at 1, the first finish that sees failures already reaches the limit.
	 * Failures therefore go straight to the prompt or to the failure callback, and
	 * retryForFailedMacs runs only when the user taps Try Again.
	 */
	public static final int CONSOLIDATED_API_RETRY_TIMES = 1;

	/**
	 * These two keys fill the userInfo map of the ErrorInfo that doFailAndCallback builds; the
	 * experience entry is always put as null.
	 */
	public static final String FAILED_MAC_ADDRESSES_ARRAY_KEY = "failed_mac_addresses";
	public static final String FAILED_EXPERIENCE_KEY = "failed_experience";
	/**
	 * doFailAndCallback uses 200 for ErrorTypeLeaveOut and ErrorTypeKeepOn, and 201 for
	 * ErrorTypeContinue.
	 */
	public static final int FAILED_ALARMS_ERROR_CODE = 200;
	public static final int FAILED_UPDATING_ALARMS_ERROR_CODE = 201;

	private static final String LOG_TAG = "packed_command_queue";

	/**
	 * This is the delay given to VelnovexApp.runOnMainThread before commandTimeout marks every MAC
	 * still pending on the current command as failed.
	 */
	public static final long COMMAND_TIMEOUT_TIME = 18000;

	/**
	 * The error type only selects the second button label of the failure prompt and the error code
	 * of the failure callback.
	 */
	public enum PackedCommandQueueErrorType {
		ErrorTypeContinue,
		ErrorTypeLeaveOut,
		ErrorTypeKeepOn
	}

	/**
	 * macAddrArray shrinks as each MAC succeeds or fails, and failedMacAddrArray collects the MACs
	 * that failed on this command.
	 */
	public static class PackedCommand {
		public ArrayList<byte[]> macAddrArray;
		public byte[] packedCmds;

		public ArrayList<byte[]> failedMacAddrArray;

		public PackedCommand() {
			macAddrArray = new ArrayList<byte[]>();
			failedMacAddrArray = new ArrayList<byte[]>();
		}
	}

	/**
	 * start rebuilds this list in place, putting the connected commands before the remote ones.
	 */
	public ArrayList<PackedCommand> commands = new ArrayList<PackedCommand>();
	/**
	 * start and retryForFailedMacs each reset this iterator, and only processQueue advances it.
	 */
	private Iterator<PackedCommand> commandIterator;
	private int totalMacCount = 0;
	/**
	 * Nothing resets successMacCount, so after a retry the progress text keeps counting from the
	 * earlier successes.
	 */
	private int successMacCount = 0;
	private int failedMacCount = 0;

	public PackedCommandQueueErrorType errorType = PackedCommandQueueErrorType.ErrorTypeContinue;
	public String actionName;
	public String actionType = "";

	/**
	 * At most one timeout is live at a time, because processQueue and finish cancel the previous
	 * one before moving on.
	 */
	private Runnable timeoutRunnable;

	private VelnovexDialog dialog = null;
	public boolean showDialog = true;
	private int failedTimes = 0;

	/**
	 * A single thread runs all result bookkeeping in order, so the MAC lists are not changed
	 * concurrently from SDK callbacks. After finish or doFailAndCallback shuts it down,
	 * executeSafe silently drops any late work.
	 */
	private ExecutorService executorService = Executors.newFixedThreadPool(1);

	public CompletionCallback callback;

	public PackedCommandQueue(String actionType, String actionName, PackedCommandQueueErrorType errorType) {
		this.actionType = actionType;
		this.actionName = actionName;
		this.errorType = errorType;
	}

	/**
	 * Duplicates are found by the content of the command bytes. For a duplicate, its MACs are
	 * appended to the earlier command, and the same MAC can end up listed twice.
	 */
	public void addCommand(PackedCommand cmd) {
		// check if task command already exists, if exists, add mac addresses to task command instead
		for (PackedCommand c : commands) {
			// if we already have the command, send the request to the new ilumis as well
			if(Arrays.equals(c.packedCmds, cmd.packedCmds)) {
				Log.d(LOG_TAG, "Found prev cmd, adding mac addresses to it.");
				c.macAddrArray.addAll(cmd.macAddrArray);
				return;
			}
		}

		// else add as new data to array
		commands.add(cmd);
	}

	/**
	 * The caller's list becomes the command's pending list as is, so the queue later removes
	 * entries from it.
	 */
	public void addCommand(ArrayList<byte[]> macAddrArray, byte[] packedCmds) {
		PackedCommand cmd = new PackedCommand();
		cmd.macAddrArray = macAddrArray;
		cmd.packedCmds = packedCmds;
		addCommand(cmd);
	}

	public void start(CompletionCallback callback) {
		Log.d(LOG_TAG, "Starting Queue");
		// generate array of just remote request ilumis and array of just connected ilumis
		ArrayList<PackedCommand> connectedCommands = new ArrayList<PackedCommand>();
		ArrayList<PackedCommand> remoteCommands = new ArrayList<PackedCommand>();

		// For example, a command for MACs A, which is connected, and B, which is not, becomes two
		// commands with the same bytes: one for A and one for B. A half that has no MACs is
		// dropped.
		for (PackedCommand cmd : commands) {
			PackedCommand connectedCommand = new PackedCommand();
			PackedCommand remoteCommand = new PackedCommand();

			connectedCommand.packedCmds = cmd.packedCmds;
			remoteCommand.packedCmds = cmd.packedCmds;

			// put mac address in valid spot
			for (byte[] mac : cmd.macAddrArray) {
				if (VelnovexSDK.sharedManager().isVelnovexConnected(mac)) {
					connectedCommand.macAddrArray.add(mac);
				} else {
					remoteCommand.macAddrArray.add(mac);
				}
			}

            // add commands to correct array
            if (connectedCommand.macAddrArray.size() > 0) {
                connectedCommands.add(connectedCommand);
            }

            if (remoteCommand.macAddrArray.size() > 0) {
                remoteCommands.add(remoteCommand);
            }
        }

		commands.clear();
		commands.addAll(connectedCommands);
		commands.addAll(remoteCommands);
		commandIterator = commands.iterator();

        // if no connected or unconnected commands, then just return success true and no error obj
        totalMacCount = 0;
        for (PackedCommand cmd : commands) {
            totalMacCount += cmd.macAddrArray.size();
        }
        // When no MACs are targeted, the callback gets success at once on the calling thread. No
        // callback is stored, no dialog is shown, and the executor is left running.
        if (totalMacCount < 1) {
            if (callback != null) {
                callback.onCompletion(true, null);
            }
            return;
        }

        this.callback = callback;

        // The text starts at "1 of N", while the bar starts at successMacCount. Later updates use
        // "successes of N".
        String message = String.format(Locale.US, "%d of %d", 1, totalMacCount);
        if (showDialog) {
            dialog = VelnovexDialog.showProgressDialog(R.id.Dialog_Experience_Progress, this.actionType, message, false);
            dialog.setProgress(successMacCount, totalMacCount, message);
            dialog.setTimeoutListener(this);
        }
        // The first processQueue runs on a new thread so that start returns at once. Later steps
        // continue on SDK callback threads, the executor, or the main thread when a timeout fires.
        new Thread(new Runnable() {
            public void run() {
                processQueue();
            }
        }).start();
    }

    private void processQueue() {
        Log.d(LOG_TAG, "Process Queue");

        // Cancelling here keeps a timeout meant for the previous command from failing MACs of the
        // next one.
        VelnovexApp.cancelRunnable(timeoutRunnable);

        if (!commandIterator.hasNext()) {
            finish();
            return;
        }

        final PackedCommand command = commandIterator.next();
        // A command with no pending MACs, such as one with no failures on a retry pass, is skipped
        // by recursing to the next one.
        if (command.macAddrArray.size() < 1) {
            processQueue();
            return;
        }

		// try to connect to all macs
		VelnovexSDK.sharedManager().isMACAddrListReachable(command.macAddrArray, new MacAddressListReachableCallback() {
			@Override
			public void completion(boolean allreachable, final ArrayList<byte[]> unreachableMacAddrs) {
				// When all MACs are reachable, the request is sent straight from the SDK's
				// callback thread. Otherwise the unreachable MACs are moved from pending to failed
				// on the executor, and only the rest are sent.
				if (allreachable) {
					Log.d(LOG_TAG, "All Reachable - Send command to macs: " + command.macAddrArray);
					sendRequestForCommand(command);
				} else {
					executeSafe(new Runnable() {
						@Override
						public void run() {
							for (byte[] macAddress : unreachableMacAddrs) {
								int index = indexOfMacInArray(command.macAddrArray, macAddress);
								command.macAddrArray.remove(index);
							}

							command.failedMacAddrArray.addAll(unreachableMacAddrs);

							// If every MAC was unreachable, nothing is sent and the queue moves
							// on. Its timeout is cancelled by that next processQueue call.
							if (command.macAddrArray.size() > 0) {
								Log.d(LOG_TAG, "Some Reachable - Send command to macs: " + command.macAddrArray);
								sendRequestForCommand(command);
							} else {
								Log.d(LOG_TAG, "None Reachable");
								processQueue();
							}
						}
					});
				}
			}
		});

		// The timeout is armed after the reachability request is issued, and it covers both the
		// reachability check and the send.
		timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                commandTimeout(command);
            }
        };
        VelnovexApp.runOnMainThread(timeoutRunnable, COMMAND_TIMEOUT_TIME);
    }

    /**
     * A single request goes to all pending MACs. The result bytes of each callback are treated as
     * the MAC that answered, and each answer is handled in turn on the executor.
     */
    private void sendRequestForCommand(final PackedCommand command) {
        executeSafe(new Runnable() {
            @Override
            public void run() {
                VelnovexSDK.sharedManager().sendProxyAPIRequestByMACArray(command.macAddrArray, command.packedCmds, new GetBytesCallBack() {
                    @Override
                    public void Run(final boolean Success, final byte[] result) {
                        executeSafe(new Runnable() {
                            @Override
                            public void run() {
                                if (Success) {
                                    macAddressSucceeded(result, command);
                                } else {
                                    macAddressFailed(result, command);
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Each loop pass removes the pending entry at index 0 through macAddressFailed. The removal
     * that empties the list also calls processQueue.
     */
    private void commandTimeout(final PackedCommand command) {
        Log.d(LOG_TAG, "Command Timeout");

        executeSafe(new Runnable() {
            @Override
            public void run() {
                Log.d(LOG_TAG, "Command Timeout Runs With Mac Size: " + command.macAddrArray.size());

                // mark every remaining mac as failed
                while (command.macAddrArray.size() > 0) {
                    macAddressFailed(command.macAddrArray.get(0), command);
                }
            }
        });
    }

    private void executeSafe(Runnable runnable) {
        if (!executorService.isShutdown()) {
            executorService.execute(runnable);
        }
    }

    // Helpful Functions
    private int indexOfMacInArray(ArrayList<byte[]> array, byte[] macAddr) {
        // Returns -1 when the MAC is absent. Matching is by byte content, not by array identity.
        int i = 0;
        for (byte[] mac : array) {
            if (Arrays.equals(mac, macAddr)) {
                return i;
            }

            i++;
        }

        return -1;
    }

    private boolean arrayContainsMac(ArrayList<byte[]> array, byte[] macAddr) {
        return indexOfMacInArray(array, macAddr) >= 0;
    }

    /**
     * A reply from a MAC that is no longer pending, for example one that arrives after its
     * timeout, changes nothing.
     */
    private void macAddressSucceeded(byte[] macAddress, PackedCommand command) {
        Log.d(LOG_TAG, "Mac Success");

        // when succeeded, check if this is targeted
        if (arrayContainsMac(command.macAddrArray, macAddress)) {
            Log.d(LOG_TAG, "Mac Success Contains");

            // increase success count
            successMacCount++;

            // remove from mac array so we can track it
            int index = indexOfMacInArray(command.macAddrArray, macAddress);
            command.macAddrArray.remove(index);

            // show how many have completed so far out of total
            String message = String.format(Locale.US, "%d of %d", successMacCount, totalMacCount);
            if (showDialog) {
                dialog.setProgress(successMacCount, totalMacCount, message);
            }

            // see if there are any more commands to complete,
            if (command.macAddrArray.size() < 1) {
                processQueue();
            }
        }
    }

    /**
     * A MAC is added to the failed list only once. The command still advances when a failure
     * empties its pending list, even if that MAC was already recorded as failed.
     */
    private void macAddressFailed(byte[] macAddress, PackedCommand command) {
        Log.d(LOG_TAG, "Mac Failed");

        // remove from mac array so we can track it
        boolean wasPending = false;
        if (arrayContainsMac(command.macAddrArray, macAddress)) {
            int index = indexOfMacInArray(command.macAddrArray, macAddress);
            command.macAddrArray.remove(index);
            wasPending = true;
        }

        // see if there are any more commands to complete,
        if (!arrayContainsMac(command.failedMacAddrArray, macAddress)) {
            Log.d(LOG_TAG, "Mac Failed Contains");
            command.failedMacAddrArray.add(macAddress);

            if (command.macAddrArray.size() < 1) {
                processQueue();
            }
        } else if (wasPending && command.macAddrArray.size() < 1) {
            processQueue();
        }
    }

    private void finish() {
        VelnovexApp.cancelRunnable(timeoutRunnable);
        Log.d(LOG_TAG, "Finish Queue");

        // Failures are gathered across all commands, so a single failed MAC on any command sends
        // the queue down the failure path.
        if (getFailedMacs().size() > 0) {
            // failed but retry for now
            failedTimes++;
            if (failedTimes >= CONSOLIDATED_API_RETRY_TIMES) {
                failedTimes = 0;

                // show actions to the user
                if (showDialog) {
                    showFailedMessage();
                } else {
                    doFailAndCallback();
                }
            } else {
                retryForFailedMacs();
            }

        } else {
            Log.d(LOG_TAG, "Queue Success!");

            if (showDialog) {
                boolean didDismiss = dialog.dismissDialog();
                Log.d(LOG_TAG, "Queue Dialog Dismissed: " + didDismiss);
            }
            // Shutting down the executor here makes executeSafe drop any reply that arrives after
            // success.
            executorService.shutdown();

            // The success callback is posted to the main thread, while doFailAndCallback calls
            // back on whatever thread reaches it.
            VelnovexApp.runOnMainThread(new Runnable() {
                public void run() {
                    if (callback != null) {
                        callback.onCompletion(true, null);
                    }
                }
            });
        }
    }

	/**
	 * Failed MACs become pending again and the failed lists are cleared. Commands that had no
	 * failures end up empty and are skipped on the next pass.
	 */
	private void retryForFailedMacs() {
		// retry by copying each failed mac back into its command and reset failed mac array
		Log.d(LOG_TAG, "Retry for failed macs");

		for (PackedCommand cmd : commands) {
			cmd.macAddrArray.clear();
			cmd.macAddrArray.addAll(cmd.failedMacAddrArray);
			cmd.failedMacAddrArray.clear();
		}

		// start the queue process again
		commandIterator = commands.iterator();
		processQueue();
	}

	private ArrayList<byte[]> getFailedMacs() {
		// get failed macs from all commands
		ArrayList<byte[]> failedMacs = new ArrayList<byte[]>();
		for (PackedCommand cmd : commands) {
			failedMacs.addAll(cmd.failedMacAddrArray);
		}

		return failedMacs;
	}

	/**
	 * Null gives "some velnovex.", more than three gives a count such as "5 velnovex", otherwise known
	 * names joined by ", ". MACs with no known velnovex are left out, so the result can be empty.
	 */
	private String unreachableVelnovexNames(ArrayList<byte[]> unreachableMacAddrs) {
		String velnovexStr = "";

		if (unreachableMacAddrs == null) {
			velnovexStr = "some velnovex.";
		} else if (unreachableMacAddrs.size() > 3) {
			velnovexStr = String.format(Locale.US, "%d velnovex", unreachableMacAddrs.size());
		} else {
			// isFirst places the ", " only between names that were found, so unknown MACs leave no
			// stray separators.
			boolean isFirst = true;
			for (byte[] macAddr : unreachableMacAddrs) {
				Velnovex velnovex = GroupManager.sharedManager().getVelnoVexByMacAddress(macAddr);
				if (velnovex != null) {
					if (isFirst)
						isFirst = false;
					else
						velnovexStr = velnovexStr + ", ";

					velnovexStr = velnovexStr + velnovex.getName();
				}
			}
		}

		return velnovexStr;
	}

	private void showFailedMessage() {
		Log.d(LOG_TAG, "Queue Show Fail Message");

		ArrayList<byte[]> macAddrArray = getFailedMacs();

		String unreachableCount = "";
		if (macAddrArray == null) {
			unreachableCount = "";
		} else {
			unreachableCount = String.format(Locale.US, " %d", macAddrArray.size());
		}
		String pluralTheyAre = "they are";
		String pluralThese = "these";
		String actionVerb = "on";
		String lastPart = "Continue to ignore.";

		String continueButtonTxt = "Continue";
		if (errorType == PackedCommandQueueErrorType.ErrorTypeLeaveOut) {
			continueButtonTxt = "Leave Out";
		} else if (errorType == PackedCommandQueueErrorType.ErrorTypeKeepOn) {
			continueButtonTxt = "Keep On";
		}

		// A single failure switches the wording to the singular, as in "this 1 velnovex" and "it
		// is".
		if (macAddrArray != null && macAddrArray.size() == 1) {
			pluralTheyAre = "it is";
			pluralThese = "this";
		}

		// Only "Setting Schedule" and "Changing Schedule" change the verb, which stays "on" for
		// "Stopping Schedule" and for any other action.
		if (actionType.equalsIgnoreCase("Setting Schedule")) {
			actionVerb = "off";
		} else if (actionType.equalsIgnoreCase("Changing Schedule")) {
			actionVerb = "settings";
		}

		// Example: "Setting Schedule", ErrorTypeContinue, two failures gives "Continue to keep 'X'
		// off for these 2 velnovex."
		if (actionType.equalsIgnoreCase("Setting Schedule") || actionType.equalsIgnoreCase("Stopping Schedule")) {
			lastPart = String.format("%s to keep '%s' %s for %s%s velnovex.",
					continueButtonTxt,
					actionName,
					actionVerb,
					pluralThese,
					unreachableCount);
		} else if (actionType.equalsIgnoreCase("Changing Schedule")) {
			lastPart = "Continue to ignore this issue, and leave the unconnected bulb with the old settings.";
		}

		// For example, with two failures and ErrorTypeContinue on any other action, the message is
		// "Can't connect to <names>. Please make sure they are powered on and nearby and Try
		// Again. Continue to ignore."
		String msg = String.format("Can't connect to %s. Please make sure %s powered on and nearby and Try Again. %s",
				unreachableVelnovexNames(macAddrArray),
				pluralTheyAre,
				lastPart);

		VelnovexDialog.showChoiceDialog(R.id.Dialog_Experience_Message, this.actionType, msg, "Try Again", continueButtonTxt, new VelnovexDialog.DialogResultCallback() {
			@Override
			public void dialogFinishedWithResult(int result) {
				// Result 1 means Try Again and retries the failed MACs. Any other result ends the
				// queue with the failure callback.
				if (result == 1) {
					// try again
					retryForFailedMacs();
				} else {
					doFailAndCallback();
				}
			}
		});
	}

	private void doFailAndCallback() {
		VelnovexApp.cancelRunnable(timeoutRunnable);
		Log.d(LOG_TAG, "Queue Fail And Callback");

		// failed and not retrying, make sure to callback

		if (showDialog) {
			boolean didDismiss = dialog.dismissDialog();
			Log.d(LOG_TAG, "Queue Dialog Dismissed: " + didDismiss);
		}
		executorService.shutdown();

		if (callback != null) {
			ErrorInfo error = null;
			ArrayList<byte[]> macAddrArray = getFailedMacs();
			if (macAddrArray != null) {
				Map<String, Object> userInfo = new HashMap<String, Object>();
				userInfo.put(FAILED_MAC_ADDRESSES_ARRAY_KEY, macAddrArray);
				userInfo.put(FAILED_EXPERIENCE_KEY, null);

				// Both LeaveOut and KeepOn report FAILED_ALARMS_ERROR_CODE, while
				// ErrorTypeContinue reports FAILED_UPDATING_ALARMS_ERROR_CODE.
				if (errorType == PackedCommandQueueErrorType.ErrorTypeLeaveOut || errorType == PackedCommandQueueErrorType.ErrorTypeKeepOn) {
					error = new ErrorInfo("Failed", FAILED_ALARMS_ERROR_CODE, userInfo);
				} else {
					error = new ErrorInfo("Failed", FAILED_UPDATING_ALARMS_ERROR_CODE, userInfo);
				}
			}

			callback.onCompletion(false, error);
		}
	}

	/**
	 * This always answers false to the progress dialog's timeout query. Timing out is left to the
	 * per-command timeoutRunnable.
	 */
	@Override
	public boolean shouldDialogTimedOut(VelnovexDialog dialog) {
		return false;
	}
}
