/*
 * Runs a scripted chat that shows message balloons in a list, with up to two answer buttons below
 * it. onCreate looks up the conversation, reports it as sent, and wires the views. It then calls
 * applyScheme, which colours the screen and calls expandTree to append the current node's bot
 * balloon and, after the typing delay, bind the node's actions to btLeft and btRight. Button
 * clicks go through InstabotOnClickListener, which either moves to action.childNode through
 * expandTree or leaves the chat. The balloon list and current node are saved in DataFragment so a
 * recreated screen resumes, and the static postAction and sessionEndTrigger let other code run a
 * deferred step through doPostAction and fireSessionEndEvent.
 */
package com.fendavan.sdk.instabot;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.fendavan.sdk.R;
import com.fendavan.sdk.RokoMobi;
import com.fendavan.sdk.analytics.Event;
import com.fendavan.sdk.analytics.RokoLogger;
import com.fendavan.sdk.http.RokoHttp;
import com.fendavan.sdk.http.RokoWebViewActivity;
import com.fendavan.sdk.share.RokoShare;
import com.fendavan.sdk.tools.RokoColorUtils;
import com.fendavan.sdk.tools.ThreadUtils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class InstabotActivity extends Activity {
    private static final String TAG = InstabotActivity.class.getSimpleName();

    /**
     * Milliseconds expandTree waits after adding a bot balloon before showing buttons. It equals
     * the adapter's typing-animation length, so the buttons appear as the message text does.
     */
    private static final long TYPING_ANIMATION_DURATION = 1000;

    //variables which indicate what action should be done after post dialog will be closed
    private static PostAction postAction;
    /**
     * Static so fireSessionEndEvent can reach it without an instance. Each onCreate replaces it,
     * and it is cleared once it fires, so one trigger logs the session end at most once.
     */
    private static SessionEnd sessionEndTrigger;
    /**
     * System.nanoTime at the start of the chat session, with 0 meaning no session is running.
     * onCreate only sets it while it is 0, so recreations keep the first start time until the
     * trigger resets it.
     */
    private static long sessionTime;

    RelativeLayout rootView;
    RecyclerView recyclerView;
    LinearLayout bottomButtons;
    Button btLeft;
    Button btRight;
    ImageView delimiter;
    Button btClose;
    Typeface bottomButtonsFont;
    Typeface messageTextFont;

    /**
     * Found or added under the tag "data". It carries the conversation, balloon list and current
     * node from one instance of this screen to the next.
     */
    private DataFragment dataFragment;

    RecyclerViewAdapter adapter;
    /**
     * The same list object is handed to the adapter, so every add here must be followed by a
     * notify call on the adapter before the list shows the change.
     */
    List<Balloon> items = new ArrayList<>();
    InstabotResponse.Data.MessageStyle scheme;
    InstabotResponse.Data.ConversationTree conversationTree;
    /**
     * The node whose question is shown and whose actions are on the buttons. It is saved in
     * onSaveInstanceState and restored in onCreate.
     */
    InstabotResponse.Data.ConversationTree currentTree;
    long conversationId;

    /**
     * Copied from the current node in expandTree so the analytics events sent on clicks and
     * closing can name the question being answered.
     */
    private long conversationNodeId;
    private String questionText;
    /**
     * True until the first button click, and reported in the UserInput and Closed events.
     */
    private boolean isInitialQuestion = true;
    /**
     * Cleared when a recreated screen restores its balloons, so expandTree does not append a
     * second balloon for the node already shown. A textPrompt click sets it again.
     */
    private boolean showBotBalloon = true;
    /**
     * System.nanoTime when this instance set up its chat. The events turn it into whole seconds by
     * integer division by 1e9.
     */
    private long currentInstabotTime;

    /**
     * Stays null until the background load finishes, so balloons created earlier carry a null icon
     * until they are patched.
     */
    private Drawable icon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is set before setContentView so the layout is inflated with it.
        this.setTheme(R.style.InstabotTheme);
        setContentView(R.layout.instabot_layout);

        sessionEndTrigger = new SessionEnd() {
            @Override
            public void fireEvent() {
                // timeInApp is nanoseconds divided by 1e9 with integer division, so 90.7e9 ns logs
                // 90. The event uses the conversationId of the instance that created this trigger.
                RokoLogger.addEvents((new Event("_ROKO.Conversation.SessionEnded"))
                        .set("conversationId", conversationId)
                        .set("timeInApp", (System.nanoTime() - sessionTime) / 1000000000));
                sessionTime = 0;
            }
        };

        rootView = (RelativeLayout) findViewById(R.id.instabot);
        recyclerView = (RecyclerView) findViewById(R.id.chat);
        bottomButtons = (LinearLayout) findViewById(R.id.bottomButtons);
        btLeft = (Button) findViewById(R.id.btLeft);
        btRight = (Button) findViewById(R.id.btRight);
        btClose = (Button) findViewById(R.id.btClose);
        delimiter = (ImageView) findViewById(R.id.delimiter);
        // The buttons stay hidden until expandTree's delayed runnable shows them. The close button
        // is shown only if the scheme gives it text.
        btLeft.setVisibility(View.GONE);
        btRight.setVisibility(View.GONE);
        btClose.setVisibility(View.GONE);
        delimiter.setVisibility(View.GONE);

        AssetManager am = getAssets();
        try {
            // Both fonts are optional. If a file is missing or the asset listing fails, the field
            // stays null and the views keep their default typeface; the exception is only printed.
            List<String> assets = Arrays.asList(am.list("fonts"));
            if(assets.contains("HelveticaNeueBold.ttf")) {
                bottomButtonsFont = Typeface.createFromAsset(getAssets(), "fonts/" + "HelveticaNeueBold.ttf");
            }
            if(assets.contains("HelveticaNeue.ttf")) {
                messageTextFont = Typeface.createFromAsset(getAssets(), "fonts/" + "HelveticaNeue.ttf");
            }
        } catch (Exception e){
            e.printStackTrace();
        }

        // A missing extra gives 0. eventActionId is only appended to the request URL when it is
        // above 0.
        conversationId = getIntent().getLongExtra("conversationId", 0);
        long eventActionId = getIntent().getLongExtra("eventActionId", 0);

        // The conversation must be in Instabot.instabots or, when the screen is recreated, in the
        // retained DataFragment. Otherwise the activity closes without setting anything up.
        InstabotResponse.Data conversation = Instabot.instabots.get(conversationId);
        dataFragment = (DataFragment) getFragmentManager().findFragmentByTag("data");
        if (conversation == null && dataFragment != null) conversation = dataFragment.getConversation();
        if (conversation == null) {
            Log.e(TAG, "Can't open Instabot with conversationId: " + conversationId + ".\n Instabot dump:\n" + Instabot.instabots.toString());
            finish();
        } else {
            scheme = conversation.messageStyle;
            conversationTree = conversation.conversationTree;

            // %d takes conversationId and %s takes the session id, so the request marks this
            // conversation as sent within the current app session.
            String url = String.format(RokoMobi.getSettings().apiUrl + "/instabot/conversations/%d/markAsSentCmd?applicationSessionUUID=%s",
                                       conversationId, RokoMobi.getSettings().getSessionId());
            if (eventActionId > 0) url += "&eventActionId=" + eventActionId;
            // No result of this request is checked here; setup continues at once.
            RokoHttp.POST(url, null, null);
            RokoLogger.updateEventActions();
            RokoLogger.addEvents((new Event("_ROKO.Conversation.Sent")).set("conversationId", conversationId));

            btClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // timeInApp here counts whole seconds since this instance's chat began, not
                    // since the session began.
                    RokoLogger.addEvents((new Event("_ROKO.Conversation.Closed"))
                            .set("conversationId", conversationId)
                            .set("conversationNodeId", conversationNodeId)
                            .set("timeInApp", (System.nanoTime() - currentInstabotTime) / 1000000000)
                            .set("isInitialQuestion", isInitialQuestion));
                    finish();
                }
            });

            FragmentManager fragmentManager = getFragmentManager();
            // First creation stores the conversation in a new fragment. Otherwise the restored
            // balloons and node are taken over, and showBotBalloon is cleared so the node's
            // question is not repeated.
            if (dataFragment == null) {
                dataFragment = new DataFragment();
                dataFragment.setConversation(conversation);
                fragmentManager.beginTransaction().add(dataFragment, "data").commit();
            } else {
                items = dataFragment.getItems();
                currentTree = dataFragment.getCurrentTree();
                showBotBalloon = false;
            }

            // With nothing restored, the chat starts at the root node.
            if(currentTree==null) currentTree = conversationTree;
            adapter = new RecyclerViewAdapter(items, conversation);

            // The icon is loaded off the UI thread and only files[0] is used. Balloons created
            // before the load have a null icon, so the loop on the UI thread, which alone adds to
            // items, patches them and refreshes the adapter.
            if (scheme.useChatIcon && scheme.chatIconFileGroup != null) {
                ThreadUtils.runOnBackground(new Runnable() {
                    @Override
                    public void run() {
                        if (scheme.chatIconFileGroup.files[0].file.url != null) {
                            // try-with-resources closes the stream. Any failure only prints the
                            // error, leaving icon null, so bot balloons show an empty image.
                            try (InputStream is = (InputStream) new URL(scheme.chatIconFileGroup.files[0].file.url).getContent()) {
                                icon = Drawable.createFromStream(is, "instaicon");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        for (Balloon item : items) item.icon = icon;
                                        adapter.notifyDataSetChanged();
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }

            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            // Stacking from the end keeps a short conversation pinned to the bottom, as chats
            // usually are.
            layoutManager.setStackFromEnd(true);
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(adapter);

            // This call runs after the adapter is attached because applyScheme ends in expandTree,
            // which adds to items and notifies the adapter.
            applyScheme(scheme);
            currentInstabotTime = System.nanoTime();
            if (sessionTime == 0) {
                sessionTime = System.nanoTime();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        dataFragment.setItems(items);
        dataFragment.setCurrentTree(currentTree);
        super.onSaveInstanceState(outState);
    }

    /**
     * Colour strings are turned into ints by RokoColorUtils.getColor. The method ends by expanding
     * currentTree, which is how the first or restored question reaches the buttons.
     */
    private void applyScheme(InstabotResponse.Data.MessageStyle scheme) {
        rootView.setBackgroundColor(RokoColorUtils.getColor(scheme.backgroundColor));

        if (scheme.closeButtonText != null && !scheme.closeButtonText.isEmpty()) {
            btClose.setVisibility(View.VISIBLE);
            btClose.setText(scheme.closeButtonText);
            btClose.setTextColor(RokoColorUtils.getColor(scheme.closeButtonTextColor));
        }

        bottomButtons.setBackgroundColor(RokoColorUtils.getColor(scheme.inputButtonColor));
        btLeft.setTextColor(RokoColorUtils.getColor(scheme.inputButtonTextColor));
        btRight.setTextColor(RokoColorUtils.getColor(scheme.inputButtonTextColor));
        if (bottomButtonsFont != null) {
            btLeft.setTypeface(bottomButtonsFont);
            btRight.setTypeface(bottomButtonsFont);
        }

        // LightingColorFilter multiplies each RGB value by 0 and adds the colour, so every pixel
        // of the delimiter becomes the button text colour while its alpha is kept.
        LightingColorFilter filter = new LightingColorFilter(0, RokoColorUtils.getColor(scheme.inputButtonTextColor));
        delimiter.setColorFilter(filter);

        expandTree(currentTree);
    }

    /**
     * A null action hides the button with GONE. Otherwise the button shows the action's text, and
     * its listener is replaced so a click runs only the latest action.
     */
    private void applyActionToButton(final InstabotResponse.Data.ConversationTree.Action action, Button button) {
        if (action != null) {
            button.setVisibility(View.VISIBLE);
            button.setText(action.buttonText);
            button.setOnClickListener(new InstabotOnClickListener(action));
        } else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Each listener holds one action. The UserInput event is logged before isInitialQuestion is
     * cleared, so the first answer reports true.
     */
    private class InstabotOnClickListener implements View.OnClickListener {
        private InstabotResponse.Data.ConversationTree.Action action;
        public InstabotOnClickListener(InstabotResponse.Data.ConversationTree.Action action) {
            this.action = action;
        }
        @Override
        public void onClick(View v) {
            RokoLogger.addEvents((new Event("_ROKO.Conversation.UserInput"))
                    .set("conversationId", conversationId)
                    .set("conversationNodeId", conversationNodeId)
                    .set("conversationActionId", action.objectId)
                    .set("isInitialQuestion", isInitialQuestion)
                    .set("questionText", questionText)
                    .set("buttonText", action.buttonText));
            isInitialQuestion = false;

            // Every action type other than textPrompt counts as finishing the conversation,
            // including a type the chain below handles with no branch.
            if (!"textPrompt".equals(action.actionType)) {
                RokoLogger.addEvents((new Event("_ROKO.Conversation.Completed"))
                        .set("conversationId", conversationId)
                        .set("timeInApp", (System.nanoTime() - currentInstabotTime) / 1000000000));
            }

            // The button text is echoed as the user's balloon. The buttons become INVISIBLE,
            // keeping their space, until expandTree's delayed runnable binds the child node's
            // actions.
            if ("textPrompt".equals(action.actionType)) {
                items.add(new Balloon(Balloon.Type.USER, action.buttonText, icon, messageTextFont));
                adapter.notifyItemInserted(items.size() - 1);
                recyclerView.scrollToPosition(items.size() - 1);
                showBotBalloon = true;
                btLeft.setVisibility(View.INVISIBLE);
                btRight.setVisibility(View.INVISIBLE);
                delimiter.setVisibility(View.INVISIBLE);
                expandTree(action.childNode);
            } else if ("appPage".equals(action.actionType)) {
                startInstabotIntent(action);
            } else if ("share".equals(action.actionType)) {
                (new RokoShare(InstabotActivity.this, String.valueOf(action.objectId)))
                        .show(InstabotActivity.this, true);
                // Only stores what to do next. The share dialog runs it through doPostAction when
                // it closes.
                applyPostAction(action);
            } else if ("link".equals(action.actionType)) {
                if (!URLUtil.isNetworkUrl(action.externalUrl) && !action.externalUrl.contains("://"))
                    action.externalUrl = "http://" + action.externalUrl;
                if ((URLUtil.isNetworkUrl(action.externalUrl)) && Patterns.WEB_URL.matcher(action.externalUrl).matches()) {
                    Intent intent = new Intent(InstabotActivity.this, RokoWebViewActivity.class);
                    intent.putExtra("URL", action.externalUrl);
                    InstabotActivity.this.startActivity(intent);
                } else {
                    Log.e(TAG, "incorrect url: " + action.externalUrl);
                }
                finish();
            } else if ("close".equals(action.actionType)) {
                finish();
            }
        }
    }

    private void startInstabotIntent(InstabotResponse.Data.ConversationTree.Action action) {
        // The intent action name comes from the settings, and the action's parameters map travels
        // as a JSON string under "parameters". The chat closes once the new screen is started.
        Intent instabotIntent = new Intent(RokoMobi.getSettings().getInstabotActivity());
        instabotIntent.putExtra("parameters", new Gson().toJson(action.parameters));
        startActivity(instabotIntent);
        finish();
    }

    /**
     * The node must be non-null and have at least one action, since actions[0] is read. When
     * showBotBalloon is set, the buttons appear after the typing delay; otherwise the delay is 0
     * and they appear at once.
     */
    private void expandTree(final InstabotResponse.Data.ConversationTree tree) {
        currentTree = tree;
        conversationNodeId = tree.objectId;
        questionText = tree.messageText;
        long delay = 0;
        if (showBotBalloon) {
            items.add(new Balloon(Balloon.Type.BOT, tree.messageText, icon, messageTextFont));
            adapter.notifyItemInserted(items.size() - 1);
            recyclerView.scrollToPosition(items.size() - 1);
            delay = TYPING_ANIMATION_DURATION;
        }
        // The Handler is created on the UI thread here, so the runnable touches the buttons on
        // that thread. Any actions beyond the second never get a button.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                btLeft.setVisibility(View.VISIBLE);
                applyActionToButton(tree.actions[0], btLeft);
                if (tree.actions.length > 1) {
                    btRight.setVisibility(View.VISIBLE);
                    delimiter.setVisibility(View.VISIBLE);
                    applyActionToButton(tree.actions[1], btRight);
                } else {
                    btRight.setVisibility(View.GONE);
                    delimiter.setVisibility(View.GONE);
                }
            }
        }, delay);
    }

    /**
     * Stores the deferred step that sharePostAction names. Any other value leaves postAction as it
     * was, which may be null or a step stored earlier.
     */
    private void applyPostAction(final InstabotResponse.Data.ConversationTree.Action action) {
        if("appPage".equals(action.sharePostAction)) {
            postAction = new PostAction() {
                @Override
                public void doAction() {
                    startInstabotIntent(action);
                }
            };
        } else if("link".equals(action.sharePostAction)) {
            postAction = new PostAction() {
                @Override
                public void doAction() {
                    // Unlike the "link" action type, this opens externalUrl through ACTION_VIEW,
                    // but it too adds "http://" to a URL without a scheme.
                    String url = action.externalUrl;
                    if (!URLUtil.isNetworkUrl(url) && !url.contains("://")) url = "http://" + url;
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            };
        } else if("close".equals(action.sharePostAction)) {
            postAction = new PostAction() {
                @Override
                public void doAction() {
                    finish();
                }
            };
        }
    }

    interface PostAction { void doAction(); }

    /**
     * Runs the stored step on the caller's thread at most once, then clears it. It does nothing if
     * no step is stored.
     */
    public static void doPostAction() {
        Log.i(TAG, "doPostAction: ");
        if(postAction!=null) {
            postAction.doAction();
            postAction = null;
        }
    }

    @Override
    protected void onDestroy() {
        // A pending step refers to this instance, so dropping it keeps it from running after the
        // screen is gone.
        postAction = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // This is the same Closed event as the close button sends. currentInstabotTime is then
        // zeroed.
        RokoLogger.addEvents((new Event("_ROKO.Conversation.Closed"))
                .set("conversationId", conversationId)
                .set("conversationNodeId", conversationNodeId)
                .set("timeInApp", (System.nanoTime() - currentInstabotTime) / 1000000000)
                .set("isInitialQuestion", isInitialQuestion));
        currentInstabotTime = 0;
        super.onBackPressed();
    }

    interface SessionEnd { void fireEvent(); }

    /**
     * Logs the session end at most once per trigger and resets sessionTime to 0, so the next
     * onCreate starts timing a new session. It does nothing if no chat has been opened since the
     * last call.
     */
    public static void fireSessionEndEvent() {
        Log.i(TAG, "fireSessionEndEvent: ");
        if(sessionEndTrigger!=null) {
            sessionEndTrigger.fireEvent();
            sessionEndTrigger = null;
        }
    }
}
