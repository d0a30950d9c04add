/*
 * Manages shared access to a lighting configuration through Parse ConfigInvite records. It loads
 * the invites a user owns or receives, and creates invites whose link is sent by email, Facebook
 * Messenger or SMS. It turns a detected bulb MAC into an access request, accepts or denies an
 * opened invite link, and keeps one PARSE_AMAZON_CLASS record per configuration. One shared
 * instance from sharedManager holds the state: the MAC and config-id lists that stop repeat
 * prompts, an invite id held until someone signs in, and the Facebook CallbackManager. Work runs
 * in chained Parse and dialog callbacks, and the two load methods add a ten-second Timer so their
 * callback gets exactly one answer.
 */
package com.velnovex.manager;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.MessageDialog;
import com.velnovex.Constants;
import com.velnovex.VelnovexApp;
import com.velnovex.R;
import com.velnovex.activity.MainActivity;
import com.velnovex.dialogs.VelnovexDialog;
import com.velnovex.models.ConfigInvite;
import com.velnovex.models.Configuration;
import com.velnovex.utils.Util;
import com.parse.CountCallback;
import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.json.JSONObject;

/**
 * @brief Handles sending invites, loading users for config, etc 
 */
public class AccountManager
{
    /**
     * Receives the result of loadMyConfigUsers and loadMyConfigs. On every failure path (network
     * down, query error or timeout) success is false and the list is a new empty ArrayList rather
     * than null, so implementations can iterate it without a null check.
     */
    public interface ConfigInvitesCallback
    {
        /**
         * On success the list is a new ArrayList built from the query results, so the receiver may
         * add to or remove from it without touching the Parse result list.
         */
        public void completed(boolean success, ArrayList<ConfigInvite> invites);
    }
    
    /**
     * Used both by checkConfigAccessAllowed to answer whether viewing is allowed and by
     * saveAmazonUserID to report that its save finished, so the meaning of the flag depends on
     * which method was called.
     */
    public interface ConfigAllowedCallback
    {
        public void completion(boolean allowed);
    }

    private static final String APP_URL_EMAIL = "http://apps.lightbulbs.example/app.html?invite="; /// invite url sent in emails
    private static final String APP_URL_FACEBOOK = "http://apps.lightbulbs.example/app.php?invite="; /// invite url sent through facebook
    /**
     * In milliseconds, as Timer.schedule expects, so 10000 gives the load queries ten seconds
     * before the timeout task reports failure to the caller.
     */
    private static final long TIMEOUT_TIME = 10000; /// how long to wait before calling the callback with a timeout
    
    // lets the system know if the configuration has been modified and needs to be submitted to the server
    private boolean isDirty;
    
    /**
     * @return the isDirty
     */
    public boolean isDirty()
    {
        return isDirty;
    }

    /**
     * @param isDirty the isDirty to set
     */
    public void setIsDirty(boolean isDirty)
    {
        this.isDirty = isDirty;
    }
    
    /**
     * A single worker thread: each submitted MAC check starts only after the previous one returns.
     * A check that prompts the user blocks this thread on its semaphore until the dialogs finish,
     * so prompts for several detected bulbs queue up one after another instead of appearing
     * together.
     */
    private ExecutorService macCheckExecutor = Executors.newFixedThreadPool(1); /// handles matching mac addresses to configs
    /**
     * ArrayList.contains would compare arrays by reference, which is why the checks scan this list
     * with Util.compareByteArrays instead. A MAC is taken out again only when saving its access
     * request fails, so that a later sighting of the bulb can retry.
     */
    private ArrayList<byte[]> macsChecked = new ArrayList<>(); /// the mac addresses we have processed (prevent duplicates)
    // lists of the configuration ids we've checked
    private ArrayList<String> configIdsChecked = new ArrayList<>();
    /**
     * The Facebook MessageDialog reports through this manager, so MainActivity must pass it the
     * activity result. Without that, the onSuccess, onError and onCancel handlers registered in
     * sendInviteFacebook never run, and a cancelled or failed invite is never deleted.
     */
    private final CallbackManager callbackManager = CallbackManager.Factory.create(); /// takes the Facebook dialogs' results from MainActivity

    public CallbackManager getCallbackManager() {
        return callbackManager;
    }

    /**
     * @brief the line separator
     */
    private static String lineSep = System.getProperty("line.separator");
    
    /**
     * @brief the invite message to send
     */
    private static String inviteMsg = "If your device has installed Velnovex App already, simply click the link bellow to accept." +
                                      lineSep +
                                      "Otherwise, click the link below to install Velnovex App first then click the link bellow AGAIN after the installation. ";
    
    /**
     * @brief get the shared instance
     */
    public static AccountManager sharedManager() {
        // Created lazily on the first call and then returned on every later call, so all callers
        // share the same checked lists, pending invite id and CallbackManager.
        if (instance == null) {
            instance = new AccountManager();
        }
        return instance;
    }
    
    /**
     * @brief gets a list of config invites sent by this user from the server 
     */
    public void loadMyConfigUsers(final ConfigInvitesCallback callback) {
        // in the background download the invites for this user's config
        
        // if the net is down
        if (!ReachabilityManager.checkReachability()) {
            // The offline case answers at once on the calling thread, before any timer or query is
            // created.
            if (callback != null) {
                callback.completed(false, new ArrayList<ConfigInvite>());
            }
            return;
        }
        
        // creates a timer to fail the download with the timeout
        final Timer timoutTimer = new Timer();
        // TimerTask.run executes on the Timer's own background thread, so a timeout result reaches
        // the callback off the main thread; a callback that updates views must move to the UI
        // thread itself.
        final TimerTask timeoutTask = new TimerTask() {
            
            @Override
            public void run() {
                // call callback to indicate a timeout
                if (callback != null) {
                    callback.completed(false, new ArrayList<ConfigInvite>());
                }
            }
        };
        // For example, if the query has not finished 10000 ms after this call, the task fires and
        // the caller gets (false, empty list); when the query result arrives later, the cancel
        // check in done drops it.
        timoutTimer.schedule(timeoutTask, TIMEOUT_TIME);
        
        // setup query
        ParseQuery<ConfigInvite> query = ParseQuery.getQuery(ConfigInvite.class);
        // Selects invites the current user created as owner, that is the people they shared their
        // config with, whatever their status. Including "user" loads each invited account with its
        // invite so its fields can be read without another fetch.
        query.whereEqualTo("configOwner", ParseUser.getCurrentUser());
        query.include("user");
        query.findInBackground(new FindCallback<ConfigInvite>() {
            
            @Override
            public void done(List<ConfigInvite> list, ParseException e) {
                // kill timer; the timeout has called back already if its task can't be cancelled
                timoutTimer.cancel();
                if (!timeoutTask.cancel()) {
                    return;
                }
                
                // if no error
                if (e == null) {
                    if (callback != null) {
                        // A query error sends (false, empty list) just like a timeout, so callers
                        // cannot tell the two failures apart.
                        callback.completed(true, new ArrayList<>(list));
                    }
                }
                else {
                    // pass error
                    if (callback != null) {
                        callback.completed(false, new ArrayList<ConfigInvite>());
                    }
                }
                
            }
        });
    }
    
    /**
     * @brief gets a list of config invites for this user from the serve
     */
    public void loadMyConfigs(final ConfigInvitesCallback callback) {
        // in the background download a list of configs the user can switch between
        
        // if the net is down
        if (!ReachabilityManager.checkReachability()) {
            // Same offline short-circuit as loadMyConfigUsers: an immediate failure result and no
            // timer or query.
            if (callback != null) {
                callback.completed(false, new ArrayList<ConfigInvite>());
            }
            return;
        }
        
        // creates a timer to fail the download with the timeout
        final Timer timoutTimer = new Timer();
        final TimerTask timeoutTask = new TimerTask() {
            
            @Override
            public void run() {
                // call callback to indicate a timeout
                if (callback != null) {
                    callback.completed(false, new ArrayList<ConfigInvite>());
                }
            }
        };
        // Same ten-second timeout as loadMyConfigUsers; the done callback below discards a result
        // that arrives after the task has fired.
        timoutTimer.schedule(timeoutTask, TIMEOUT_TIME);
        
        // setup query
        ParseQuery<ConfigInvite> query = ParseQuery.getQuery(ConfigInvite.class);
        // Selects invites where the current user is the invited side. Pending, accepted and denied
        // invites all come back, and only revoked ones are left out, so callers must check each
        // status. Status is stored as the InviteStatus ordinal, so reordering that enum changes
        // which rows this filter removes.
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.whereNotEqualTo("status", ConfigInvite.InviteStatus.STATUS_REVOKED.ordinal());
        // Including "configOwner" loads each owner account so callers can show owner names without
        // fetching them one by one.
        query.include("configOwner");
        query.findInBackground(new FindCallback<ConfigInvite>() {
            
            @Override
            public void done(List<ConfigInvite> list, ParseException e) {
                // kill timer; the timeout has called back already if its task can't be cancelled
                timoutTimer.cancel();
                if (!timeoutTask.cancel()) {
                    return;
                }
                
                // if no error
                if (e == null) {
                    if (callback != null) {
                        callback.completed(true, new ArrayList<>(list));
                    }
                }
                else {
                    // pass error
                    if (callback != null) {
                        callback.completed(false, new ArrayList<ConfigInvite>());
                    }
                }
                
            }
        });
    }
    
    /**
     * @brief prompts the user for a nickname and sends them a message 
     */
    public void sendInviteEmail() {
        // Result 1 is the Ok button; any other result, including Cancel, ends the flow without
        // creating an invite. The entered text becomes userNickName, the owner's own label for the
        // person being invited.
        VelnovexDialog.showTextInputDialog(R.id.Dialog_Config_Invite_Prompt, "Enter a nickname to associate with this user", null, "Ok", "Cancel", "", new VelnovexDialog.DialogTextResultCallback() {
            
            @Override
            public void dialogFinishedWithResult(int result, String res) {
                if (result == 1) {
                    
                    
                    // make all configs public
                    ConfigManager.sharedManager().setConfigACLPermissionsToPublic();
                    
                    // The invite leaves user unset. handleOpenInviteWithInviteID only accepts
                    // invites whose user is still null, so whoever opens the link first claims it,
                    // and later openings of the same link do nothing.
                    final ConfigInvite invite = new ConfigInvite();
                    invite.setConfigOwner(ParseUser.getCurrentUser());
                    invite.setStatus(ConfigInvite.InviteStatus.STATUS_PENDING_INVITE_ACCEPT);
                    invite.setUserNickName(res);
                    // The config id comes from the current user's velnoVexConfigClass field, the
                    // same field checkConfigAccessAllowed and createRequestForMacIfNeeded match
                    // against, so an invited user gets access to exactly the config the owner has
                    // set.
                    invite.setConfigId((String) ParseUser.getCurrentUser().get("velnoVexConfigClass"));
                    
                    // Create a new ACL and set it on the invite
                    ParseACL defaultACL = new ParseACL();
                    // Public read and write let the recipient, who does not own this object, load
                    // it by id and write their user, status and nickname into it when they accept
                    // or deny.
                    defaultACL.setPublicReadAccess(true);
                    defaultACL.setPublicWriteAccess(true);
                    invite.setACL(defaultACL);
                    
                    // The objectId that goes into the invite URL exists only after the save
                    // completes, so the email is composed inside this callback.
                    invite.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException arg0) {
                            if (arg0 != null) {
                                // If the save fails, no email is composed and there is no server
                                // record to clean up.
                                VelnovexDialog.showAlertDialog(R.id.Dialog_Account_Message, "Error!", "Failed to send invite.");
                                return;
                            }
                            Intent i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            // A single empty address leaves the recipient field for the user to
                            // fill in inside their mail app.
                            i.putExtra(Intent.EXTRA_EMAIL, new String[]{""});
                            i.putExtra(Intent.EXTRA_SUBJECT, "velnovex Invitation");
                            // The invite link is APP_URL_EMAIL followed by the objectId, so an
                            // invite saved with id "abc123" ends the link with "invite=abc123",
                            // the id handleOpenInviteWithInviteID later looks up.
                            i.putExtra(Intent.EXTRA_TEXT, ParseUser.getCurrentUser().getEmail() +
                                       "  has invited you to access their velnovex smart bulbs." +
                                       lineSep + inviteMsg +
                                       lineSep + APP_URL_EMAIL +
                                       invite.getObjectId() +
                                       lineSep + lineSep +
                                       lineSep + "  Enjoy, and live your light!.");
                            try {
                                // Started through MainActivity with REQUEST_CODE_EMAIL_INVTE so
                                // the result is routed back here. The success alert depends only
                                // on that request code matching; resultCode is not read.
                                MainActivity.sharedActivity().startActivityWithResultHandler(Intent.createChooser(i, "Send invite..."), new MainActivity.ActivityResultHandler() {
                                    
                                    @Override
                                    public void handleResult(int requestCode, int resultCode, Intent data) {
                                        // if a response for the email
                                        if (requestCode == Constants.REQUEST_CODE_EMAIL_INVTE) {
                                            VelnovexDialog.showAlertDialog(R.id.Dialog_Account_Message, "Success!", "Your invitation was sent. Once they accept, you can revoke or delete access under \"Manage Users\".");
                                        }
                                    }
                                }, Constants.REQUEST_CODE_EMAIL_INVTE);
                            }
                            catch (ActivityNotFoundException ex) {
                                // With no app able to handle the chooser, the saved invite is
                                // deleted so its link does not stay live. delete() is the blocking
                                // Parse call, and a failure is only printed, which leaves the
                                // invite on the server.
                                try {
                                    invite.delete();
                                }
                                catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                Toast.makeText(VelnovexApp.getAppContext(), 
                                        "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }
            }
        });
    }
    
    /**
     * @brief starts the process of sending an invite to a user
     */
    public void sendInviteFacebook() {
        // if we aren't logged into facebook
        if (!ParseManager.sharedManager().isLoggedInFacebook()) {
            // Without a linked Facebook account there is no access token for the Graph request
            // further down, so the user is first offered linking; result 0 is Cancel and ends the
            // flow.
            VelnovexDialog.showChoiceDialog(R.id.Dialog_Account_Message, "Warning!", "Your account is not linked to a facebook account. Would you like to log in to facebook now?", "Link", "Cancel", new VelnovexDialog.DialogResultCallback() {
                
                @Override
                public void dialogFinishedWithResult(int result) {
                    // if user selects ok
                    if (result != 0) {
                        // After a successful link the method calls itself. The login check now
                        // passes, so the flow continues to the nickname prompt; a failed link ends
                        // with an alert.
                        ParseManager.sharedManager().linkCurrentUserWithFacebook(new ParseManager.LinkUserCallback() {
                            
                            @Override
                            public void complete(boolean completed) {
                                if (!completed) {
                                    VelnovexDialog.showAlertDialog(R.id.Dialog_Account_Message, "Error", "Failed to link facebook account");
                                }
                                else {
                                    // retry now that the account is linked
                                    sendInviteFacebook();
                                }
                            }
                        });
                    }
                }
            });
            
            return;
        }
        
        // From here the invite is built exactly as in sendInviteEmail, with no user set, pending
        // status, public ACL and the owner's config id, so the same accept rules apply whichever
        // channel carried the link.
        VelnovexDialog.showTextInputDialog(R.id.Dialog_Config_Invite_Prompt, "Enter a nickname to associate with this user", null, "Ok", "Cancel", "", new VelnovexDialog.DialogTextResultCallback() {
            
            @Override
            public void dialogFinishedWithResult(int result, String res) {
                if (result == 1) {
                    
                    // make all configs public
                    ConfigManager.sharedManager().setConfigACLPermissionsToPublic();
                    
                    final ConfigInvite invite = new ConfigInvite();
                    invite.setConfigOwner(ParseUser.getCurrentUser());
                    invite.setStatus(ConfigInvite.InviteStatus.STATUS_PENDING_INVITE_ACCEPT);
                    invite.setUserNickName(res);
                    invite.setConfigId((String) ParseUser.getCurrentUser().get("velnoVexConfigClass"));
                    
                    // Create a new ACL and set it on the invite
                    ParseACL defaultACL = new ParseACL();
                    defaultACL.setPublicReadAccess(true);
                    defaultACL.setPublicWriteAccess(true);
                    invite.setACL(defaultACL);
                    
                    invite.saveInBackground(new SaveCallback() {
                        
                        @Override
                        public void done(ParseException e) {
                            if (e != null) {
                                VelnovexDialog.showAlertDialog(R.id.Dialog_Account_Message, "Error!", "Failed to send invite.");
                                return;
                            }
                            
                            // Uses the Facebook URL base rather than the email one; the invite id
                            // at the end is what the accepting device looks up.
                            final String urlString = APP_URL_FACEBOOK + invite.getObjectId();
                            
                            // ask facebook to scrape the invite url
                            GraphRequest graphRequest = new GraphRequest();
                            // The Graph path carries the id and scrape=true as query parameters.
                            // The share content is built in the completion handler whatever the
                            // response holds, so a failed scrape does not stop the invite.
                            String path = "/?id=" + urlString + "&scrape=true";
                            
                            // A POST with an empty JSON body made with the current access token,
                            // which the login check above requires to exist.
                            GraphRequest request = GraphRequest.newPostRequest(AccessToken.getCurrentAccessToken(), path, new JSONObject(), new GraphRequest.Callback() {
                                @Override
                                public void onCompleted(GraphResponse resp) {
                                    // setup the facebook content
                                    ShareLinkContent linkContent = new ShareLinkContent.Builder()
                                            .setContentUrl(Uri.parse(urlString))
                                            .setImageUrl(Uri.parse("http://a5.mzstatic.com/us/r30/Purple1/v4/90/1a/16/901a1667-442c-52e1-dbbc-23e0b7ca1892/icon175x175.png"))
                                            .setContentTitle(ParseUser.getCurrentUser().get("name") + "'s Config")
                                            .setContentDescription(ParseUser.getCurrentUser().get("name") + "'s configuration. Click the link to download or open the velnovex app and accept the invite. This will allow you to control the velnovex associated with this user's config.")
                                            .build();
                                    
                                    final MessageDialog dialog = new MessageDialog(VelnovexApp.getMainActivity());
                                    // When the dialog cannot show this content, the invite is
                                    // deleted at once so no unused link stays valid; the delete is
                                    // the blocking call and a failure is only printed.
                                    if (!dialog.canShow(linkContent)) {
                                        VelnovexDialog.showAlertDialog(R.id.Dialog_Account_Message, "Error!", "Failed to send invite.");
                                        
                                        try {
                                            invite.delete();
                                        }
                                        catch (ParseException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                    else {
                                        // These handlers fire only when callbackManager receives
                                        // MainActivity's activity result. Error and cancel both
                                        // delete the invite, so only a successful share leaves it
                                        // on the server.
                                        dialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                                            
                                            @Override
                                            public void onSuccess(Sharer.Result arg0) {
                                                VelnovexDialog.showAlertDialog(R.id.Dialog_Account_Message, "Success!", "Your invitation was sent. Once they accept, you can revoke or delete access under \"Manage Users\".");
                                            }
                                            
                                            @Override
                                            public void onError(FacebookException arg0) {
                                                VelnovexDialog.showAlertDialog(R.id.Dialog_Account_Message, "Error!", "Failed to send invite.");
                                                try {
                                                    invite.delete();
                                                }
                                                catch (ParseException ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                            
                                            @Override
                                            public void onCancel() {
                                                // The alert tells the user the URL is dead because
                                                // the invite is deleted just below; a new invite
                                                // gets a new objectId and therefore a new link.
                                                VelnovexDialog.showAlertDialog(R.id.Dialog_Account_Message, "Invite Not Sent!", "Your invitation was not sent, and the invitation url is no longer active. If you still want to invite another user to use your velnovex, you must start the invitation process over.");
                                                try {
                                                    invite.delete();
                                                }
                                                catch (ParseException ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                        });
                                        
                                        dialog.show(linkContent);
                                    }
                                }
                            });
                            // Sends the scrape request without blocking; the share dialog opens
                            // only when its completion handler runs.
                            request.executeAsync();
                        }
                    });
                }
            }
        });
    }
    
    /**
     * Builds the same pending, public invite as the email and Facebook flows, then opens a
     * text-message chooser whose body holds the invite link.
     */
    public void sendInviteSMS() {
        VelnovexDialog.showTextInputDialog(R.id.Dialog_Config_Invite_Prompt, "Enter a nickname to associate with this user", null, "Ok", "Cancel", "", new VelnovexDialog.DialogTextResultCallback() {
            
            @Override
            public void dialogFinishedWithResult(int result, String res) {
                if (result == 1) {
                    
                    
                    // make all configs public
                    ConfigManager.sharedManager().setConfigACLPermissionsToPublic();
                    
                    final ConfigInvite invite = new ConfigInvite();
                    invite.setConfigOwner(ParseUser.getCurrentUser());
                    invite.setStatus(ConfigInvite.InviteStatus.STATUS_PENDING_INVITE_ACCEPT);
                    invite.setUserNickName(res);
                    invite.setConfigId((String) ParseUser.getCurrentUser().get("velnoVexConfigClass"));
                    
                    // Create a new ACL and set it on the invite
                    ParseACL defaultACL = new ParseACL();
                    defaultACL.setPublicReadAccess(true);
                    defaultACL.setPublicWriteAccess(true);
                    invite.setACL(defaultACL);
                    
                    invite.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException arg0) {
                            Intent i = new Intent(Intent.ACTION_SEND);
                            // "vnd.android-dir/mms-sms" and the "address" and "sms_body" extras
                            // are the type and keys read by Android messaging apps; the single
                            // empty address leaves the recipient for the user to pick.
                            i.setType("vnd.android-dir/mms-sms");
                            i.putExtra("address", new String[]{""});
                            // The link base is written inline with the same text as APP_URL_EMAIL,
                            // so changing that constant does not change SMS links; both resolve to
                            // the same invite id.
                            i.putExtra("sms_body", ParseUser.getCurrentUser().getEmail() + " has invited you to control their velnovex. Click the link below to accept.\n" + "http://apps.lightbulbs.example/app.html?invite=" + invite.getObjectId());
                            try {
                                // The application context is not an Activity, so Android requires
                                // FLAG_ACTIVITY_NEW_TASK to start one from it. No result comes
                                // back this way, so no success alert follows.
                                VelnovexApp.getAppContext().startActivity(Intent.createChooser(i, "Send invite...").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                            }
                            catch (ActivityNotFoundException ex) {
                                Toast.makeText(VelnovexApp.getAppContext(), 
                                        "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });

                }
            }
        });
    }
    
    /**
     * @brief checks for a configuration containing this mac
     * @param mac the 6 byte mac as an array
     */
    public void createRequestForMacIfNeeded(final byte[] mac) {
        // if not logged in
        if (ParseUser.getCurrentUser() == null) {
            // A signed-out user is not checked and the MAC is not recorded, so the same bulb is
            // checked again after sign-in.
            return;
        }
        
        // load data into new thread
        macCheckExecutor.submit(new Runnable() {
            
            @Override
            public void run() {
                // Starts with zero permits, so the acquire below blocks this executor thread until
                // one of the dialog branches releases, holding every later MAC check in the queue
                // meanwhile.
                Semaphore threadSem = new Semaphore(0, true);
                
                // check if we have processed this mac already
                for (byte[] curMac : macsChecked) {
                    // A MAC already handled ends the check with no query and no prompt.
                    if (Util.compareByteArrays(curMac, mac)) {
                        return;
                    }
                }
                
                // otherwise check that
                macsChecked.add(mac);
                
                // find if a bulb exists with this mac
                ParseQuery<Configuration> configQuery = ParseQuery.getQuery(Configuration.class);
                // The hex string is what gets searched for inside the configs' bulb field.
                String macString = Util.bytesToHex(mac);
                // whereContains matches a substring of the string field, so a config whose
                // velnoVexConfigBulbs text includes this hex MAC qualifies; if several do,
                // getFirst takes one.
                configQuery.whereContains("velnoVexConfigBulbs", macString);
                try {
                    // getFirst is the blocking call, which is fine on this worker thread. When
                    // nothing matches it throws a ParseException, which lands in the catch below
                    // and ends the check with the MAC still recorded.
                    Configuration config = configQuery.getFirst();
                    
                    // found config
                    if (config != null) {
                        // check if we have already touched the config
                        if (configIdsChecked.contains(config.getObjectId())) {
                            // drop out 
                            return;
                        }
                        
                        // see if a request already exists
                        final ParseQuery<ParseUser> configUserQuery = ParseQuery.getUserQuery();
                        // The config's owner is found as the user whose velnoVexConfigClass equals
                        // this config's objectId, the same link the invite flows write into
                        // configId.
                        configUserQuery.whereEqualTo("velnoVexConfigClass", config.getObjectId());
                        final ParseUser configOwner = configUserQuery.getFirst();
                        
                        final ParseUser currentUser = ParseUser.getCurrentUser();
                        ParseQuery<ConfigInvite> inviteQuery = ParseQuery.getQuery(ConfigInvite.class);
                        inviteQuery.whereEqualTo("configOwner", configOwner);
                        inviteQuery.whereEqualTo("user", currentUser);
                        // Counts invites between this owner and the current user in any status, so
                        // an existing pending, accepted, denied or revoked record stops a new
                        // prompt. count() also blocks this thread.
                        int count = inviteQuery.count();
                        
                        // if no requests
                        if (count <= 0) {
                            String msg = "We detected an velnovex from another user's configuration. Would you like to send a request to access this user's configuration?";
                            // Any result above zero is the Yes button; zero takes the No branch
                            // further down.
                            VelnovexDialog.showChoiceDialog(R.id.Dialog_Account_Message, msg, null, "Yes", "No", new VelnovexDialog.DialogResultCallback() {
                                
                                @Override
                                public void dialogFinishedWithResult(int result) {
                                    // if hit ok then open dialog to ask for name
                                    if (result > 0) {
                                        
                                        // calculate default name
                                        String name = (String) configOwner.get("name");
                                        if (name == null || name.length() < 1) {
                                            name = configOwner.getEmail();
                                        }
                                        String defaultNickName = name + "'s Config";
                                        
                                        // The text dialog's result 1 is Ok; "Later" and any other
                                        // result skip the request but still release the waiting
                                        // thread.
                                        VelnovexDialog.showTextInputDialog(R.id.Dialog_Account_Message, "Enter a nickname to associate with this user configuration", null, "Ok", "Later", defaultNickName, new VelnovexDialog.DialogTextResultCallback() {
                                            
                                            @Override
                                            public void dialogFinishedWithResult(int result, String res) {
                                                // add this config to checked
                                                configIdsChecked.add(config.getObjectId());
                                                
                                                // if hit ok
                                                if (result == 1) {
                                                    // Unlike an invite, a request already names the user
                                                    // (the current user, who is asking) and stores the
                                                    // nickname on the owner side. It gets
                                                    // STATUS_PENDING_REQUEST_ACCEPT, the status
                                                    // checkAccessRequests looks for from the owner's
                                                    // account.
                                                    ConfigInvite inv = new ConfigInvite();
                                                    inv.setConfigOwner(configOwner);
                                                    inv.setUser(currentUser);
                                                    inv.setOwnerNickName(res);
                                                    inv.setStatus(ConfigInvite.InviteStatus.STATUS_PENDING_REQUEST_ACCEPT);
                                                    inv.setConfigId((String) configOwner.get("velnoVexConfigClass"));
                                                    
                                                    // Create a new ACL and set it on the request
                                                    ParseACL defaultACL = new ParseACL();
                                                    defaultACL.setPublicReadAccess(true);
                                                    defaultACL.setPublicWriteAccess(true);
                                                    inv.setACL(defaultACL);
                                                    
                                                    inv.saveInBackground(new SaveCallback() {
                                                        
                                                        @Override
                                                        public void done(ParseException e) {
                                                            if (e != null) {
                                                                VelnovexDialog.showAlertDialog(R.id.Dialog_Account_Message, "Failed", "An error occured while trying to submit your request.");
                                                                
                                                                // no success so remove this mac from checked list
                                                                int index = -1;
                                                                int count = 0;
                                                                for (byte[] ar : macsChecked) {
                                                                    if (Util.compareByteArrays(ar, mac)) {
                                                                        index = count;
                                                                        break;
                                                                    }
                                                                    ++count;
                                                                }
                                                                
                                                                if (index >= 0) {
                                                                    macsChecked.remove(index);
                                                                }
                                                            }
                                                            else {
                                                                VelnovexDialog.showAlertDialog(R.id.Dialog_Account_Message, "Success", "As soon as your configuration access request is approved, you will be able to switch to controling this users configuration in the account section.");
                                                            }
                                                            
                                                            // Released after both save outcomes, so the executor
                                                            // thread resumes only once the request save has
                                                            // finished and its alert has been shown.
                                                            threadSem.release();
                                                        }
                                                    });
                                                }
                                                else {
                                                    // Later: nothing is saved, and the release lets the
                                                    // next queued MAC check run.
                                                    threadSem.release();
                                                }
                                            }
                                        });
                                    }
                                    else {
                                        // No at the first prompt also records the config, so the
                                        // same config is not offered again while this instance
                                        // lives.
                                        configIdsChecked.add(config.getObjectId());
                                        threadSem.release();
                                    }
                                }
                            });
                            
                            // wait for releases
                            threadSem.acquire();
                        }
                    }
                }
                catch (Exception ex) {
                    // Any failure, including the no-match exception from getFirst, ends only this
                    // check and leaves the MAC in macsChecked.
                    ex.printStackTrace();
                }
            }
        });
        
    }
    
    /**
     * @brief checks for waiting access requests
     */
    public void checkAccessRequests() {
        
        // setup query
        ParseQuery<ConfigInvite> query = ParseQuery.getQuery(ConfigInvite.class);
        // Selects requests other users sent for the current user's config, that is rows owned by
        // this user in STATUS_PENDING_REQUEST_ACCEPT; including "user" loads each requester for
        // the name lookup below.
        query.whereEqualTo("configOwner", ParseUser.getCurrentUser());
        query.whereEqualTo("status", ConfigInvite.InviteStatus.STATUS_PENDING_REQUEST_ACCEPT.ordinal());
        query.include("user");
        query.findInBackground(new FindCallback<ConfigInvite>() {
            
            @Override
            public void done(List<ConfigInvite> list, ParseException e) {
                // if no error
                if (list != null) {
                    final Semaphore threadSem = new Semaphore(0, true);
                    
                    for (final ConfigInvite invite : list) {
                        // The requester's "name" is used when it is non-empty; otherwise their
                        // email is used.
                        String name = (String) invite.getUser().get("name");
                        if (name == null || name.length() < 1) {
                            name = invite.getUser().getEmail();
                        }
                        final String userName = name;
                        
                        String msg = userName + " would like to access to your velnovex.";
                    }
                }
            }
        });
    }
    
    /**
     * @brief checks if we are allowed to view config
     */
    public void checkConfigAccessAllowed(String configId, final ConfigAllowedCallback callback) {
        // setup query
        ParseQuery<ConfigInvite> query = ParseQuery.getQuery(ConfigInvite.class);
        // Only an accepted invite for this exact config id and the current user counts; pending,
        // denied and revoked invites give no access.
        query.whereEqualTo("user", ParseUser.getCurrentUser());
        query.whereEqualTo("configId", configId);
        query.whereEqualTo("status", ConfigInvite.InviteStatus.STATUS_ACCEPTED.ordinal());
        query.countInBackground(new CountCallback() {
            
            @Override
            public void done(int count, ParseException e) {
                // if size >0 then we can view
                if (count > 0) {
                    if (callback != null) {
                        callback.completion(true);
                    }
                }
                else {
                    if (callback != null) {
                        callback.completion(false);
                    }
                }
            }
        });
    }
    
    /**
     * @brief checks is the current user is allowed to show the edit button for this config
     */
    public boolean checkEditPermission() {
        // Returns true on every call, so any edit control gated by this check is always shown.
        return true;
    }
    
    // Amazon userID
    private static String PARSE_AMAZON_CLASS = "amazonUserID";
    /**
     * Field names inside a PARSE_AMAZON_CLASS record: the configuration pointer used for lookup,
     * the stored user id string, and the owning Parse user.
     */
    private static String PARSE_AMAZON_CONFIG = "config";
    private static String PARSE_AMAZON_USERID = "userID";
    private static String PARSE_AMAZON_OWNER = "owner";
    
    /**
     * @brief saves the amazon UserID for this user
     * @param amazonUserID the user id to save
     */
    public void saveAmazonUserID(final String amazonUserID, final ConfigAllowedCallback callback) {
        
        // if no user, return 
        if (ParseUser.getCurrentUser() == null) {
            // With no signed-in user the method returns without calling the callback, so a caller
            // waiting on it hears nothing.
            return;
        }
        
        // see if we have a PARSE_AMAZON_CLASS object for this config
        final ParseQuery<ParseObject> amazonUserQuery = ParseQuery.getQuery(PARSE_AMAZON_CLASS);
       
        // One record per configuration: the lookup matches the current configuration pointer, and
        // a later save overwrites that record instead of adding another.
        amazonUserQuery.whereEqualTo(PARSE_AMAZON_CONFIG, ConfigManager.sharedManager().getConfiguration());
        amazonUserQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            
            @Override
            public void done(ParseObject object, ParseException parseEx) {
                
                boolean saveBack = false;
                
                if (parseEx!= null) {
                    // OBJECT_NOT_FOUND is the error getFirstInBackground reports when no record
                    // matches, and it leads to creating a new record. Any other error leaves
                    // saveBack false, so nothing is saved and the callback is not called.
                    if (parseEx.getCode() == ParseException.OBJECT_NOT_FOUND) {
                        // not found
                        object = ParseObject.create(PARSE_AMAZON_CLASS);
                        object.put(PARSE_AMAZON_CONFIG, ConfigManager.sharedManager().getConfiguration());
                        saveBack = true;
                    }
                }
                else if (object == null) {
                        // not found
                        object = ParseObject.create(PARSE_AMAZON_CLASS);
                        object.put(PARSE_AMAZON_CONFIG, ConfigManager.sharedManager().getConfiguration());
                        saveBack = true;
                }
                else {
                    // DO Update
                    saveBack = true;
                }
                

                if (saveBack) {
                    // The owner is rewritten on every save, so whichever user saves last becomes
                    // the record's owner, even on an existing record.
                    object.put(PARSE_AMAZON_USERID, amazonUserID);
                    object.put(PARSE_AMAZON_OWNER, ParseUser.getCurrentUser());
                    
                    object.saveInBackground(new SaveCallback() {
                        
                        @Override
                        public void done(ParseException e) {
                            
                            if (e == null) {
                                // The callback is called without a null check here, so callers
                                // must pass a non-null callback.
                                callback.completion(true);
                            }
                            else {
                                callback.completion(true);
                            }
                        }
                    });
                }
            }
        });
    }
    
    /**
     * @brief clear the amazon userId
     */
    public void clearAmazonUserID() {
        
        if (ParseUser.getCurrentUser() == null) {
            // Needs a signed-in user, for the same reason as saveAmazonUserID; the alert is the
            // only result in this case.
            VelnovexDialog.showAlertDialog(R.id.Dialog_Account_Message, "Error logout", "You must sign in velnovex account first to remove your Amazon account");
            return;
        }
        
        final ParseQuery<ParseObject> amazonUserQuery = ParseQuery.getQuery(PARSE_AMAZON_CLASS);
       
        // Finds the record by the same current-configuration pointer saveAmazonUserID uses, so
        // only the first match is deleted.
        amazonUserQuery.whereEqualTo(PARSE_AMAZON_CONFIG, ConfigManager.sharedManager().getConfiguration());
        amazonUserQuery.getFirstInBackground(new GetCallback<ParseObject>() {
            
            @Override
            public void done(ParseObject object, ParseException parseEx) {
                
                if (parseEx!= null || object == null) {
                    // No match or a query error ends silently, with nothing deleted and no
                    // message.
                    return;
                }

                // else delete the record
                object.deleteInBackground();
            }
        });
    }
    
    /**
     * @brief this method is used to handle the case when we received the openInviteID before the user loads up
     */
    private String pendingOpenInviteID = null;
    
    /**
     * @brief if we need to handle a pending open invite ID we use this method to do so
     */
    public void handlePendingInviteID() {
        // Replays an invite link that arrived before sign-in; it should be called once a user is
        // signed in. The field is cleared after the call in every case, including a replay that
        // found no user and stored the id again.
        if (pendingOpenInviteID != null) {
            handleOpenInviteWithInviteID(pendingOpenInviteID);
            pendingOpenInviteID = null;
        }
    }
    
    /**
     * @brief the code to use this invite id
     */
    public void handleOpenInviteWithInviteID(String openInviteID) {
        
        // if we haven't started
        if (ParseUser.getCurrentUser() == null) {
            // store
            pendingOpenInviteID = openInviteID;
            
            // show dialog
            VelnovexDialog.showAlertDialog(R.id.Dialog_Account_Message, "Error","You must sign up or log in before accepting this invitation to control another user's velnovex");
            // The id is kept so handlePendingInviteID can replay it after sign-in; only the most
            // recent link received while signed out is kept.
            return;
        }
        
        // handle invite
        if (openInviteID != null && openInviteID.length() >= 1) {
            // get the invite
            ParseQuery<ConfigInvite> query = new ParseQuery<>(ConfigInvite.class);
            // query.get is the blocking Parse call and runs on the caller's thread. Any failure,
            // such as an unknown id, is printed and leaves temp null, so the method then ends
            // without any message.
            ConfigInvite temp = null;
            try {
                temp = query.get(openInviteID);
            }
            catch (Exception  ex) {
                ex.printStackTrace();
            }
            
            // A final copy so the nested callbacks below can capture the invite.
            final ConfigInvite invite = temp;
            
            // only handle an unused invite that isn't owned by the current user
            if (invite != null && invite.getUser()== null && !invite.getConfigOwner().hasSameId(ParseUser.getCurrentUser())) {
                // make sure they haven't already accepted/denied the invite
                if (invite.getStatus() == ConfigInvite.InviteStatus.STATUS_PENDING_INVITE_ACCEPT) {
                    // get owner name/email
                    invite.getConfigOwner().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                        
                        @Override
                        public void done(ParseObject object, ParseException e) {
                            // The fetch error is not read, so a failed fetch falls through to
                            // these fallbacks; with both name and email null the prompt says "A
                            // friend" and the default nickname becomes "A friend's Network".
                            String name = (String) invite.getConfigOwner().get("name");
                            String email = (String) invite.getConfigOwner().get("email");
                            
                            String userNickName;
                            if (name != null) {
                                userNickName = name;
                            }
                            else if (email != null) {
                                userNickName = email;
                            }
                            else {
                                userNickName = "A friend";
                            }
                            
                            String defaultNickName = userNickName + "'s Network";
                            
                            // call dialog (handles setting invite objects status)
                            VelnovexDialog.showTextInputDialog(R.id.Dialog_Account_Message, "Invitation", userNickName +" has invited you to use their velnovex. Would you like to accept?", "Yes", "No", defaultNickName, new VelnovexDialog.DialogTextResultCallback() {
                                
                                // Result 0 is No. Both branches set user to the current user,
                                // which claims the invite so that opening the link again fails the
                                // user-null check above.
                                @Override
                                public void dialogFinishedWithResult(int result, String invitedNickName) {
                                    
                                    // if deny
                                    if (result == 0) {
                                        // A denied invite is saved with the recipient and their
                                        // nickname but without a callback; it still counts as an
                                        // existing record for the request check in
                                        // createRequestForMacIfNeeded.
                                        invite.setStatus(ConfigInvite.InviteStatus.STATUS_DENIED);
                                        invite.setUser(ParseUser.getCurrentUser());
                                        ParseACL defaultACL = new ParseACL();
                                        defaultACL.setPublicReadAccess(true);
                                        defaultACL.setPublicWriteAccess(true);
                                        invite.setACL(defaultACL);
                                        invite.setOwnerNickName(invitedNickName);
                                        invite.saveInBackground(); // dont care about callback
                                    }
                                    else {
                                        // Accepted is the only status checkConfigAccessAllowed
                                        // counts, so this save is what grants the recipient access
                                        // to the owner's config.
                                        invite.setStatus(ConfigInvite.InviteStatus.STATUS_ACCEPTED);
                                        invite.setUser(ParseUser.getCurrentUser());
                                        ParseACL defaultACL = new ParseACL();
                                        defaultACL.setPublicReadAccess(true);
                                        defaultACL.setPublicWriteAccess(true);
                                        invite.setACL(defaultACL);
                                        invite.setOwnerNickName(invitedNickName);
                                        // The switch offer below appears without waiting for this
                                        // save to finish.
                                        invite.saveInBackground(); // dont care about callback, as there is nothing we can do about an error
                                        
                                        // launch dialog asking if they want to switch configs
                                        VelnovexDialog.showChoiceDialog(R.id.Dialog_Account_Message, "Invite Successfully Accepted", "Would you like to switch to this configuration now?", "Yes", "No", new VelnovexDialog.DialogResultCallback() {
                                            
                                            @Override
                                            public void dialogFinishedWithResult(int result) {
                                                // Any non-zero result is Yes; No keeps the current
                                                // config, and the accepted invite stays usable from
                                                // the account section.
                                                if (result != 0) {
                                                    // get the config info from the invite
                                                    invite.getConfigOwner().fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                                                        
                                                        @Override
                                                        public void done(ParseObject arg0, ParseException arg1) {
                                                            // On a fetch error or missing owner the switch is
                                                            // skipped silently, but the invite has already been
                                                            // accepted.
                                                            if (arg1 != null || arg0 == null) {
                                                                return;
                                                            }
                                                            String configId = arg0.getString("velnoVexConfigClass");
                                                            // Switches to the owner's config by the id in their
                                                            // velnoVexConfigClass field, the same value stored
                                                            // in the invite's configId.
                                                            ConfigManager.sharedManager().setCurrentConfigIDAndReload(configId);
                                                        }
                                                    });
                                                }
                                            }
                                        });
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }
    }
    
    /**
     * Backing field for sharedManager; it stays null until the first call.
     */
    private static AccountManager instance;
    
    private ConfigInvite currentInvite;
}
