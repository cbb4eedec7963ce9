/*
 * Holds one conversation as plain public fields. Data carries status flags, the MessageStyle
 * colours and chat icon, and the root ConversationTree node. Each node has a question text and an
 * array of Actions, and a textPrompt action leads on through childNode. In this way the tree is
 * walked one node per button press.
 */
package com.fendavan.sdk.instabot;

import com.fendavan.sdk.base.BaseObject;
import com.fendavan.sdk.base.BaseResponse;

import java.util.Map;

public class InstabotResponse extends BaseResponse {
    public Data data;

    public class Data extends BaseObject {
        public String status;
        public MessageStyle messageStyle;
        public ConversationTree conversationTree;
        public boolean isSentToUser;
        public boolean isSentLimitReached;
        public String name;
        public String applicationName;

        class MessageStyle {
            /**
             * Each colour is a string that RokoColorUtils.getColor converts where it is applied.
             */
            public String backgroundColor;
            public String dialogueTextColor;
            public String dialogueColor;
            public String userDialogueTextColor;
            public String userDialogueColor;
            public String inputButtonColor;
            public String inputButtonTextColor;
            public String closeButtonText;
            public String closeButtonTextColor;
            public ChatIconFileGroup chatIconFileGroup;
            public boolean useChatIcon;

            class ChatIconFileGroup extends BaseObject {
                public File[] files;

                /**
                 * A File nests another File, and the activity reads files[0].file.url, so the icon
                 * URL comes from the inner object.
                 */
                class File extends BaseObject {
                    File file;
                    String url;
                }
            }
        }

        class ConversationTree extends BaseObject {
            public String messageText;
            public Action[] actions;

            class Action extends BaseObject {
                public String buttonText;
                public String actionType;
                public String sharePostAction;
                /**
                 * This untyped map is passed on unchanged as JSON in the "parameters" extra of an
                 * appPage action.
                 */
                public Map parameters;
                public ConversationTree childNode;
                public String externalUrl;
            }
        }
    }
}
