/*
 * Action names and extra keys shared by the code that sends events between the service and the UI.
 */
package ble;

public class RequestKeys {
	public static final String SERVICE_REQUEST = "com.elmebex.mimhr.SERVICE_REQUEST";
	public static final String SERVICE_STATUS = "com.elmebex.mimhr.SERVICE_STATUS";
	public static final String ARG_ACTION_EVENT = "arg_action_event";
	public static final String ARG_ACTION_DATA = "arg_action_data";
}
