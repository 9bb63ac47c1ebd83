/*
 * Holds a mutable in-app campaign model in which every field, nested object and list starts with a
 * non-null default, so a new instance can be filled field by field. Nested classes describe the
 * style, content, actions and footer. MultiEventRule appears both as the content's single primary
 * rule and as a button group's list of rules. EventBuilder.createMultiEventParams turns a rule's
 * name and time into event parameters.
 */
package `in`.netcore.smartechfcm.inapp.model

class InAppCampaign {
    var campaignId = "0"
    var priority = 0
    var frequency = 0
    var title: String = ""
    var message: String = ""
    var actionUrl = "0"
    var iconUrl: String = ""
    var imageUrl: String = ""
    var style: ViewStyle = ViewStyle()
    var content: Content = Content()
    var actions: Actions = Actions()
    var footer: Footer = Footer()
    var frequencyType: String = ""
    var sortOrder = "0"
    var viewedCount = 0
    var timestamp: Long = 0L
    var displayDelay: Int = 0
    var backgroundColor: String = ""
    var active: Boolean = false

    class Footer {
        var text: String = ""
    }

    class ActionItem {
        var name: String = ""
        var value: String = ""
    }

    class Actions {
        var labels: ArrayList<String> = arrayListOf()
        var items: ArrayList<ActionItem> = arrayListOf()
    }

    class Content {
        var title: String = ""
        var primaryRule = MultiEventRule()
    }

    class MultiEventRule {
        var ruleId: String = "0"
        var eventName: String = ""
        /**
         * Kept as a string; EventBuilder ignores it and derives its integer id from eventName
         * instead.
         */
        var eventId: String = ""
        var delayMillis: Long = 0
        var eventPayload: String = ""
        /**
         * Passed unchanged as the event time by EventBuilder, unlike createEventParams, which
         * stamps the current time.
         */
        var eventTime: String = ""
        var parameters: ArrayList<EventParameter> = arrayListOf()
    }

    class EventParameter {
        var key: String = ""
        var value: String = ""
        var type: String = ""
        var dataType: String = ""
    }

    class ViewStyle {
        var headerText: String = ""
        var footerText: String = ""
        var buttonGroup: ButtonGroup = ButtonGroup()
        var bulletPoints: ArrayList<String> = arrayListOf()
        var keywords: ArrayList<String> = arrayListOf()
    }

    class ButtonGroup {
        var groupTitle = ""
        var rules: ArrayList<MultiEventRule> = arrayListOf()
    }
}
