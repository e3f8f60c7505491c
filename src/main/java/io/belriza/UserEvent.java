/*
 * Public event type. It defines the event-name strings an app passes as the event argument, plus a
 * map from EVENT_-prefixed field names to those strings. Each constructor forwards its arguments
 * unchanged to the UserEventBase constructor with the same parameter list, so checks and storage
 * happen there. The map is filled once, by the static initializer, when the class loads.
 */
package io.belriza;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class UserEvent extends UserEventBase {

    /**
     * The string values sometimes drop underscores that the field names keep, as in
     * ad_appstore_launched. Pass the constant rather than rebuilding the string from the field
     * name.
     */
    @NonNull public final static String AD_VIDEO_STARTED = "ad_video_started";
    @NonNull public final static String AD_CARD_CLICKED = "ad_card_clicked";
    @NonNull public final static String AD_VIDEO_COMPLETED = "ad_video_completed";
    @NonNull public final static String AD_CARD_CLOSED = "ad_card_closed";
    @NonNull public final static String AD_APP_STORE_LAUNCHED = "ad_appstore_launched";
    @NonNull public final static String AD_APP_INSTALLED = "ad_app_installed";

    @NonNull public final static String APP_RESOURCE_SINK = "app_resource_sink";
    @NonNull public final static String APP_RESOURCE_SOURCE = "app_resource_source";

    /**
     * These values write inapppurchase as one word, so they do not follow the field names'
     * underscores.
     */
    @NonNull public final static String IN_APP_PURCHASE_PAGE_SHOWN = "inapppurchase_page_shown";
    @NonNull public final static String IN_APP_PURCHASE_OPTION_CLICKED = "inapppurchase_option_clicked";
    @NonNull public final static String IN_APP_PURCHASE_OPTION_REQUESTED = "inapppurchase_option_requested";

    /**
     * Offerwall names follow the same pattern as the ad group, including the one-word appstore.
     */
    @NonNull public final static String OFFERWALL_PAGE_SHOWN = "offerwall_page_shown";
    @NonNull public final static String OFFERWALL_APP_CLICKED = "offerwall_app_clicked";
    @NonNull public final static String OFFERWALL_DIALOG_SHOWN = "offerwall_dialog_shown";
    @NonNull public final static String OFFERWALL_DIALOG_POSITIVE = "offerwall_dialog_positive";
    @NonNull public final static String OFFERWALL_DIALOG_NEGATIVE = "offerwall_dialog_negative";
    @NonNull public final static String OFFERWALL_APP_STORE_LAUNCHED = "offerwall_appstore_launched";
    @NonNull public final static String OFFERWALL_APP_INSTALLED = "offerwall_app_installed";

    @NonNull public final static String PROGRESSION_LEVEL_STARTED = "progression_level_started";
    @NonNull public final static String PROGRESSION_LEVEL_FINISHED = "progression_level_finished";
    @NonNull public final static String PROGRESSION_LEVEL_FAILED = "progression_level_failed";

    /**
     * Several values merge words, such as loginmethod, providerauthorization and agegender, while
     * the field names keep them apart.
     */
    @NonNull public final static String REGISTRATION_PROCESS_STARTED = "registration_process_started";
    @NonNull public final static String REGISTRATION_TOS_SHOWN = "registration_tos_shown";
    @NonNull public final static String REGISTRATION_TOS_ACCEPTED = "registration_tos_accepted";
    @NonNull public final static String REGISTRATION_TOS_DECLINED = "registration_tos_declined";
    @NonNull public final static String REGISTRATION_LOGIN_METHOD_SELECTED = "registration_loginmethod_selected";
    @NonNull public final static String REGISTRATION_PROVIDER_AUTHORIZATION_STARTED = "registration_providerauthorization_started";
    @NonNull public final static String REGISTRATION_PROVIDER_AUTHORIZATION_FINISHED = "registration_providerauthorization_finished";
    @NonNull public final static String REGISTRATION_AGE_GENDER_REQUESTED = "registration_agegender_requested";
    @NonNull public final static String REGISTRATION_AGE_GENDER_GIVEN = "registration_agegender_given";
    @NonNull public final static String REGISTRATION_PROCESS_FINISHED = "registration_process_finished";

    @NonNull public final static String SESSION_TRACKING_START = "session_tracking_start";
    @NonNull public final static String SESSION_TRACKING_END = "session_tracking_end";
    @NonNull public final static String SESSION_TRACKING_DURATION = "session_tracking_duration";
    @NonNull public final static String SESSION_TRACKING_SWITCH = "session_tracking_switch";
    @NonNull public final static String SESSION_APP_OPEN = "session_app_open";
    @NonNull public final static String SESSION_LOADING_FINISHED = "session_loading_finished";
    @NonNull public final static String SESSION_SCREEN_SHOWN = "session_screen_shown";
    @NonNull public final static String SESSION_NOTIFICATION_SHOWN = "session_notification_shown";
    @NonNull public final static String SESSION_NOTIFICATION_CLICKED = "session_notification_clicked";
    @NonNull public final static String SESSION_DIALOG_SHOWN = "session_dialog_shown";
    @NonNull public final static String SESSION_DIALOG_POSITIVE = "session_dialog_positive";
    @NonNull public final static String SESSION_DIALOG_NEGATIVE = "session_dialog_negative";
    @NonNull public final static String SESSION_DIALOG_NEUTRAL = "session_dialog_neutral";
    @NonNull public final static String SESSION_BUTTON_CLICKED = "session_button_clicked";

    @NonNull public final static String USAGE_PERMISSION_REQUIRED = "usage_permission_required";
    @NonNull public final static String USAGE_REQUEST_SHOWN = "usage_request_shown";
    @NonNull public final static String USAGE_REQUEST_ACCEPTED = "usage_request_accepted";
    @NonNull public final static String USAGE_REQUEST_DECLINED = "usage_request_declined";
    @NonNull public final static String USAGE_PERMISSION_GIVEN = "usage_permission_given";

    /**
     * Each key is EVENT_ plus a field name from above, and each value is that field's string, so a
     * name given as text can be resolved. For example, "EVENT_AD_CARD_CLICKED" gives
     * "ad_card_clicked". There is one entry per constant, 50 in all. Nothing derives the map from
     * the fields, so a new constant needs its own put below.
     */
    @NonNull public final static Map<String, String> ALL_EVENTS = new HashMap<>();
    static {
        // Keys keep the field's underscores even where the value drops them, so
        // EVENT_AD_APP_STORE_LAUNCHED maps to ad_appstore_launched.
        ALL_EVENTS.put("EVENT_AD_VIDEO_STARTED", AD_VIDEO_STARTED);
        ALL_EVENTS.put("EVENT_AD_CARD_CLICKED", AD_CARD_CLICKED);
        ALL_EVENTS.put("EVENT_AD_VIDEO_COMPLETED", AD_VIDEO_COMPLETED);
        ALL_EVENTS.put("EVENT_AD_CARD_CLOSED", AD_CARD_CLOSED);
        ALL_EVENTS.put("EVENT_AD_APP_STORE_LAUNCHED", AD_APP_STORE_LAUNCHED);
        ALL_EVENTS.put("EVENT_AD_APP_INSTALLED", AD_APP_INSTALLED);

        ALL_EVENTS.put("EVENT_APP_RESOURCE_SINK", APP_RESOURCE_SINK);
        ALL_EVENTS.put("EVENT_APP_RESOURCE_SOURCE", APP_RESOURCE_SOURCE);

        // Same merged spelling as the fields: the key says IN_APP_PURCHASE, but the value says
        // inapppurchase.
        ALL_EVENTS.put("EVENT_IN_APP_PURCHASE_PAGE_SHOWN", IN_APP_PURCHASE_PAGE_SHOWN);
        ALL_EVENTS.put("EVENT_IN_APP_PURCHASE_OPTION_CLICKED", IN_APP_PURCHASE_OPTION_CLICKED);
        ALL_EVENTS.put("EVENT_IN_APP_PURCHASE_OPTION_REQUESTED", IN_APP_PURCHASE_OPTION_REQUESTED);

        ALL_EVENTS.put("EVENT_OFFERWALL_PAGE_SHOWN", OFFERWALL_PAGE_SHOWN);
        ALL_EVENTS.put("EVENT_OFFERWALL_APP_CLICKED", OFFERWALL_APP_CLICKED);
        ALL_EVENTS.put("EVENT_OFFERWALL_DIALOG_SHOWN", OFFERWALL_DIALOG_SHOWN);
        ALL_EVENTS.put("EVENT_OFFERWALL_DIALOG_POSITIVE", OFFERWALL_DIALOG_POSITIVE);
        ALL_EVENTS.put("EVENT_OFFERWALL_DIALOG_NEGATIVE", OFFERWALL_DIALOG_NEGATIVE);
        ALL_EVENTS.put("EVENT_OFFERWALL_APP_STORE_LAUNCHED", OFFERWALL_APP_STORE_LAUNCHED);
        ALL_EVENTS.put("EVENT_OFFERWALL_APP_INSTALLED", OFFERWALL_APP_INSTALLED);

        ALL_EVENTS.put("EVENT_PROGRESSION_LEVEL_STARTED", PROGRESSION_LEVEL_STARTED);
        ALL_EVENTS.put("EVENT_PROGRESSION_LEVEL_FINISHED", PROGRESSION_LEVEL_FINISHED);
        ALL_EVENTS.put("EVENT_PROGRESSION_LEVEL_FAILED", PROGRESSION_LEVEL_FAILED);

        // Keys such as EVENT_REGISTRATION_AGE_GENDER_GIVEN map to the merged value
        // registration_agegender_given.
        ALL_EVENTS.put("EVENT_REGISTRATION_PROCESS_STARTED", REGISTRATION_PROCESS_STARTED);
        ALL_EVENTS.put("EVENT_REGISTRATION_TOS_SHOWN", REGISTRATION_TOS_SHOWN);
        ALL_EVENTS.put("EVENT_REGISTRATION_TOS_ACCEPTED", REGISTRATION_TOS_ACCEPTED);
        ALL_EVENTS.put("EVENT_REGISTRATION_TOS_DECLINED", REGISTRATION_TOS_DECLINED);
        ALL_EVENTS.put("EVENT_REGISTRATION_LOGIN_METHOD_SELECTED", REGISTRATION_LOGIN_METHOD_SELECTED);
        ALL_EVENTS.put("EVENT_REGISTRATION_PROVIDER_AUTHORIZATION_STARTED", REGISTRATION_PROVIDER_AUTHORIZATION_STARTED);
        ALL_EVENTS.put("EVENT_REGISTRATION_PROVIDER_AUTHORIZATION_FINISHED", REGISTRATION_PROVIDER_AUTHORIZATION_FINISHED);
        ALL_EVENTS.put("EVENT_REGISTRATION_AGE_GENDER_REQUESTED", REGISTRATION_AGE_GENDER_REQUESTED);
        ALL_EVENTS.put("EVENT_REGISTRATION_AGE_GENDER_GIVEN", REGISTRATION_AGE_GENDER_GIVEN);
        ALL_EVENTS.put("EVENT_REGISTRATION_PROCESS_FINISHED", REGISTRATION_PROCESS_FINISHED);

        // The session group is the largest, with 14 entries matching the 14 session fields.
        ALL_EVENTS.put("EVENT_SESSION_TRACKING_START", SESSION_TRACKING_START);
        ALL_EVENTS.put("EVENT_SESSION_TRACKING_END", SESSION_TRACKING_END);
        ALL_EVENTS.put("EVENT_SESSION_TRACKING_DURATION", SESSION_TRACKING_DURATION);
        ALL_EVENTS.put("EVENT_SESSION_TRACKING_SWITCH", SESSION_TRACKING_SWITCH);
        ALL_EVENTS.put("EVENT_SESSION_APP_OPEN", SESSION_APP_OPEN);
        ALL_EVENTS.put("EVENT_SESSION_LOADING_FINISHED", SESSION_LOADING_FINISHED);
        ALL_EVENTS.put("EVENT_SESSION_SCREEN_SHOWN", SESSION_SCREEN_SHOWN);
        ALL_EVENTS.put("EVENT_SESSION_NOTIFICATION_SHOWN", SESSION_NOTIFICATION_SHOWN);
        ALL_EVENTS.put("EVENT_SESSION_NOTIFICATION_CLICKED", SESSION_NOTIFICATION_CLICKED);
        ALL_EVENTS.put("EVENT_SESSION_DIALOG_SHOWN", SESSION_DIALOG_SHOWN);
        ALL_EVENTS.put("EVENT_SESSION_DIALOG_POSITIVE", SESSION_DIALOG_POSITIVE);
        ALL_EVENTS.put("EVENT_SESSION_DIALOG_NEGATIVE", SESSION_DIALOG_NEGATIVE);
        ALL_EVENTS.put("EVENT_SESSION_DIALOG_NEUTRAL", SESSION_DIALOG_NEUTRAL);
        ALL_EVENTS.put("EVENT_SESSION_BUTTON_CLICKED", SESSION_BUTTON_CLICKED);

        // The last group holds the five usage entries, which closes the one-to-one match with the
        // fields.
        ALL_EVENTS.put("EVENT_USAGE_PERMISSION_REQUIRED", USAGE_PERMISSION_REQUIRED);
        ALL_EVENTS.put("EVENT_USAGE_REQUEST_SHOWN", USAGE_REQUEST_SHOWN);
        ALL_EVENTS.put("EVENT_USAGE_REQUEST_ACCEPTED", USAGE_REQUEST_ACCEPTED);
        ALL_EVENTS.put("EVENT_USAGE_REQUEST_DECLINED", USAGE_REQUEST_DECLINED);
        ALL_EVENTS.put("EVENT_USAGE_PERMISSION_GIVEN", USAGE_PERMISSION_GIVEN);
    }

    /**
     * Create user event
     * @param event name of event
     */
    public UserEvent(@NonNull final String event) {
        // Only the event name is passed; the other fields are left to UserEventBase.
        super(event);
    }

    /**
     * Create user event
     * @param event name of event
     * @param eventValue value for event (e.g. 900.00)
     * @param eventUnit {@link Unit} unit for event (e.g. {@link Unit#CURRENCY})
     */
    public UserEvent(
            @NonNull final String event,
            final double eventValue,
            @NonNull final Unit eventUnit
    ) {
        // Pairs a numeric value with a Unit and omits product, category and label, as in new
        // UserEvent(IN_APP_PURCHASE_OPTION_REQUESTED, 900.00, Unit.CURRENCY).
        super(event, eventValue, eventUnit);
    }

    /**
     * Create user event
     * @param event name of event
     * @param product name of product
     */
    public UserEvent(
            @NonNull final String event,
            @NonNull final String product
    ) {
        // Adds a product and no value or unit; the event and product arguments are passed through
        // in order.
        super(event, product);
    }

    /**
     * Create user event
     * @param event name of event
     * @param product name of product
     * @param category name of category
     */
    public UserEvent(
            @NonNull final String event,
            @NonNull final String product,
            @NonNull final String category
    ) {
        // Adds a category after the product, with the same argument order as the base call.
        super(event, product, category);
    }

    /**
     * Create user event
     * @param event name of event
     * @param product name of product
     * @param category name of category
     * @param label further label of event
     */
    public UserEvent(
            @NonNull final String event,
            @NonNull final String product,
            @NonNull final String category,
            @NonNull final String label
    ) {
        // The longest constructor without a value or unit; all four strings go through unchanged.
        super(event, product, category, label);
    }

    /**
     * Create user event
     * @param event name of event
     * @param product name of product
     * @param category name of category
     * @param label further label of event
     * @param eventValue value for event (e.g. 900.00)
     * @param eventUnit {@link Unit} unit for event (e.g. {@link Unit#CURRENCY})
     */
    public UserEvent(
            @NonNull final String event,
            @NonNull final String product,
            @NonNull final String category,
            @NonNull final String label,
            final double eventValue,
            @NonNull final Unit eventUnit
    ) {
        // Only this constructor takes all six fields. Each shorter constructor maps onto the base
        // constructor with the same parameter list, not onto this one.
        super(event, product, category, label, eventValue, eventUnit);
    }
}
