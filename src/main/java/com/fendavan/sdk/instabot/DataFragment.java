/*
 * Keeps an instabot conversation's state in a fragment: the conversation data, the conversation
 * tree currently in use, and the list of balloons shown. The getters and setters simply read and
 * replace these references.
 */
package com.fendavan.sdk.instabot;

import android.app.Fragment;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class DataFragment extends Fragment {
    /**
     * Starts as an empty list, but setItems may replace it with any list, including null.
     */
    List<Balloon> items = new ArrayList<>();
    InstabotResponse.Data.ConversationTree currentTree;
    InstabotResponse.Data conversation;

    public InstabotResponse.Data getConversation() {
        return conversation;
    }

    public InstabotResponse.Data.ConversationTree getCurrentTree() {
        return currentTree;
    }

    public List<Balloon> getItems() {
        return items;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment keeps the conversation, the balloon list and current tree when the
        // host activity is recreated, for example on rotation.
        setRetainInstance(true);
    }

    public void setCurrentTree(InstabotResponse.Data.ConversationTree currentTree) {
        this.currentTree = currentTree;
    }

    public void setConversation(InstabotResponse.Data conversation) {
        this.conversation = conversation;
    }

    public void setItems(List<Balloon> items) {
        this.items = items;
    }
}
