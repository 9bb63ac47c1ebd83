/*
 * Gson model of a notification record, whose top-level fields are the message text, the delivery
 * time and the status. The three inner classes describe parts of a notification: NotificationModel
 * holds the title, subtitle, message, image, deeplink, sound, expiry and trid, with lists of
 * ActionButtonModel and CarouselModel entries. Each field's JSON key comes from @SerializedName,
 * so field names can differ from the keys. @Expose marks the fields used when Gson is set to
 * honour that annotation.
 */
package in.netcore.smartechfcm.notification;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class NotificationList {

    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("deliver_time")
    @Expose
    private String deliverTime;
    @SerializedName("status")
    @Expose
    private String status;


    public String getMessage() {
        return message;
    }



    public String getDeliverTime() {
        return deliverTime;
    }




    public String getStatus() {
        return status;
    }

    /**
     * status is the only top-level field with a setter, so code can change it after parsing.
     */
    public void setStatus(String status) {
        this.status = status;
    }



    /**
     * These inner classes are non-static, so each instance holds a reference to an enclosing
     * NotificationList.
     */
    public class ActionButtonModel {
        /**
         * This class reads the snake-case key call_to_action, while CarouselModel reads
         * callToAction.
         */
        @SerializedName("call_to_action")
        @Expose
        private String callToAction;
        @SerializedName("actionName")
        @Expose
        private String actionName;
        @SerializedName("actionDeeplink")
        @Expose
        private String actionDeeplink;


        public String getCallToAction() {
            return callToAction;
        }



        public String getActionName() {
            return actionName;
        }



        public String getActionDeeplink() {
            return actionDeeplink;
        }
    }

    /**
     * One carousel slide, with its own image url, title, message, deeplink and call to action.
     */
    public class CarouselModel {
        @SerializedName("callToAction")
        @Expose
        private String callToAction;
        @SerializedName("imgUrl")
        @Expose
        private String imgUrl;
        @SerializedName("imgTitle")
        @Expose
        private String imgTitle;
        @SerializedName("imgMsg")
        @Expose
        private String imgMsg;
        @SerializedName("imgDeeplink")
        @Expose
        private String imgDeeplink;


        public String getCallToAction() {
            return callToAction;
        }



        public String getImgUrl() {
            return imgUrl;
        }



        public String getImgTitle() {
            return imgTitle;
        }

        public String getImgMsg() {
            return imgMsg;
        }



        public String getImgDeeplink() {
            return imgDeeplink;
        }


    }

    public class NotificationModel {
        @SerializedName("image")
        @Expose
        private String image;
        /**
         * sound and expiry are boxed types, so they stay null when their key is absent, and
         * unboxing them without a check throws.
         */
        @SerializedName("sound")
        @Expose
        private Boolean sound;
        @SerializedName("deeplink")
        @Expose
        private String deeplink;
        /**
         * The JSON key is the singular actionButton, although the list holds every button. Both
         * lists start null and stay null when their key is absent.
         */
        @SerializedName("actionButton")
        @Expose
        private List<ActionButtonModel> actionButtons = null;
        @SerializedName("expiry")
        @Expose
        private Integer expiry;
        @SerializedName("carousel")
        @Expose
        private List<CarouselModel> carousel = null;
        @SerializedName("title")
        @Expose
        private String title;
        @SerializedName("subtitle")
        @Expose
        private String subtitle;
        @SerializedName("message")
        @Expose
        private String message;
        @SerializedName("trid")
        @Expose
        private String trid;
        /**
         * These are declared as Object, so Gson fills them with its own maps, lists, strings,
         * numbers or booleans instead of a typed model.
         */
        @SerializedName("customPayload")
        @Expose
        private Object customPayload;
        @SerializedName("pnMeta")
        @Expose
        private Object pnMeta;

        /**
         * These fields carry no annotation and start false; setExpanded and setSelected change
         * them.
         */
        private boolean expanded = false;
        private boolean selected = false;


        public String getImage() {
            return image;
        }



        public Boolean getSound() {
            return sound;
        }



        public String getDeeplink() {
            return deeplink;
        }



        /**
         * Returns the list read from the actionButton key, or null when it was absent.
         */
        public List<ActionButtonModel> getActionButton() {
            return actionButtons;
        }



        public Integer getExpiry() {
            return expiry;
        }



        public List<CarouselModel> getCarousel() {
            return carousel;
        }



        public String getTitle() {
            return title;
        }


        public String getSubTitle() {
            return subtitle;
        }



        public String getMessage() {
            return message;
        }



        public String getTrid() {
            return trid;
        }



        public boolean isExpanded() {
            return expanded;
        }

        public void setExpanded(boolean expanded) {
            this.expanded = expanded;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }


        public Object getCustomPayload() {
            return customPayload;
        }

        public void setCustomPayload(Object customPayload) {
            this.customPayload = customPayload;
        }



        public Object getPnMeta() {
            return pnMeta;
        }

        public void setPnMeta(Object pnMeta) {
            this.pnMeta = pnMeta;
        }


    }

}
