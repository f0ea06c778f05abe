/*
 * Holds the fixed strings the creator SDK shares: header names, API paths, JSON field names,
 * protocol commands, notification texts and a JavaScript template that captures a web page's
 * element tree. The nested classes only group names by where they are used, and several groups
 * repeat the same string values, such as the SCREENSHOT and PING commands. Since these strings are
 * compared with or written into data that crosses the app boundary, changing a value changes what
 * is sent or matched, not just a local name.
 */
package is.leap.android.creator;

public class Constants {

    /**
     * Plain string prefix, kept as is.
     */
    public static final String JINY = "jiny_";
    /**
     * Lowercase HTTP header names, which are case-insensitive on the wire.
     */
    public static final String X_AUTH_ID = "x-auth-id";
    public static final String X_LEAP_ID = "x-leap-id";
    public static final String X_APP_VERSION_NAME = "x-app-version-name";
    public static final String X_PREVIEW_ID = "x-preview-id";
    public static final String DEVICE_INFO = "DEVICE_INFO";
    /**
     * Template with three placeholders, ${webViewScale}, ${topMargin} and ${leftMargin}, that must
     * be substituted before evaluation. The script walks the DOM from the html element and returns
     * the tree as a JSON string. Each node gets a random id in version-4 UUID layout, its tag, all
     * its attributes and its first client rect. Script, style and head nodes stop after the tag
     * and keep no children. normalised_bounds scales each edge and then adds the margin, so top
     * 10, scale 2.5 and topMargin 100 give 125. innerText is skipped only for html, while value is
     * always copied.
     */
    public static final String JS_HIERARCHY = "(function (webViewScale, topMargin=0, leftMargin=0) {\n" +
            "    var jinyFetchClientHierarchy = function(root){\n" +
            "        var node = {};\n" +
            "        if(root!==undefined){\n" +
            "            node.uuid = 'xxxxxxxx-xxxx-4xxx-yxxx-xxxxxxxxxxxx'.replace(/[xy]/g, function(c) {\n" +
            "                var dt = new Date().getTime();\n" +
            "                var r = (dt + Math.random()*16)%16 | 0;\n" +
            "                dt = Math.floor(dt/16);\n" +
            "                return (c=='x' ? r :(r&0x3|0x8)).toString(16);\n" +
            "            });\n" +
            "            node.tag = root.tagName.toLowerCase();\n" +
            "            if(node.tag === 'script' || node.tag === 'style' || node.tag === 'head')\n" +
            "            return node;\n" +
            "            var attributeNames = root.getAttributeNames();\n" +
            "            for(var i=0; i<attributeNames.length; i++){\n" +
            "                node[attributeNames[i]] = root.getAttribute(attributeNames[i]);\n" +
            "            }\n" +
            "            node.bounds = root.getClientRects()[0];\n" +
            "            if(node.bounds!==undefined){\n" +
            "               node.normalised_bounds = {};\n" +
            "               node.normalised_bounds.top = (node.bounds.top*webViewScale) + topMargin;\n" +
            "               node.normalised_bounds.bottom = (node.bounds.bottom*webViewScale) + topMargin;\n" +
            "               node.normalised_bounds.left = (node.bounds.left*webViewScale) + leftMargin;\n" +
            "               node.normalised_bounds.right = (node.bounds.right*webViewScale) + leftMargin;\n" +
            "            }\n" +
            "            if(node.tag !== 'html')\n" +
            "            node.innerText = root.innerText;\n" +
            "            node.value = root.value;\n" +
            "            node.children = [];\n" +
            "            var childs = root.children.length;\n" +
            "            for(var child=0;child<childs;child++){\n" +
            "                 node.children.push(jinyFetchClientHierarchy(root.children[child]));\n" +
            "            }\n" +
            "        }\n" +
            "        return node\n" +
            "    }\n" +
            "    var layout = jinyFetchClientHierarchy(document.getElementsByTagName('html')[0])\n" +
            "    return JSON.stringify(layout)\n" +
            "}(${webViewScale},${topMargin},${leftMargin}));";

    /**
     * Relative endpoint paths with no leading slash; BuildConfig.LEAP_CREATOR_BASE_URL ends in
     * one.
     */
    public static class API {
        /**
         * Media type string in the form used to build JSON request bodies, charset included.
         */
        public static final String MEDIATYPE_JSON = "application/json; charset=utf-8";
        public static final String BEACON = "alfred/api/v1/device/beacon";
        public static final String CONFIG = "alfred/api/v1/apps/creator";
        public static final String PREVIEW_CONFIG = "alfred/api/v1/device/preview";
        public static final String QR_OTP = "alfred/api/v1/device/qr";
    }

    /**
     * Action string and extra key and value names for broadcasts aimed at the AUI control receiver
     * named in the action.
     */
    public static class AUIControlReceiver {
        public static final String ACTION_AUI_CONTROL_RECEIVER = "is.leap.android.aui.AUIControlReceiver";
        public static final String ACTION_KEY = "ACTION";
        public static final String VALUE_KEY = "VALUE";
        public static final String ACTION_STOP = "STOP";
        public static final String ACTION_PREVIEW = "START_PREVIEW";
    }

    /**
     * Key names read from the creator configuration JSON; every member is a key except the int at
     * the end.
     */
    public static class Configuration {
        public static final String ROOM = "roomId";
        public static final String DATA = "data";
        public static final String BEACON = "beacon";
        public static final String PERMISSION = "permission";
        public static final String MESSAGE = "message";
        public static final String DOCUMENTATION = "documentation";
        public static final String DOCUMENTATION_PREVIEW_DEVICE = "previewDevice";
        public static final String DOCUMENTATION_CONNECT_SAMPLE_APP = "connectSampleApp";
        public static final String DOCUMENTATION_GENERATE_QR = "generateQrHelp";
        public static final String SESSION_TIME_OUT = "sessionTimeOut";
        public static final String APP_NAME = "appName";
        public static final String STREAM = "streaming";
        public static final String INTERVAL = "interval";
        public static final String FRAMERATE = "frameRate";
        public static final String QUALITY = "quality";
        public static final String PERMISSION_TIME_OUT = "timeOutDuration";
        public static final String SHOULD_RESIZE = "shouldResize";
        public static final String SCREENSHOT = "screenshot";
        public static final String TIMEOUT = "timeout";
        public static final String VIEW_ALPHA_IGNORE_LIMIT = "viewAlphaIgnoreLimit";
        /**
         * A numeric default value, not a key; LeapCreatorCache.viewAlphaIgnoreLimit itself starts
         * at 0.
         */
        public static final int CONST_VIEW_ALPHA_IGNORE_LIMIT = 240;
    }

    /**
     * Command names matched in socket messages; the SCREENSHOT, SCREENSTREAM, PING and PONG values
     * equal the matching WebSocket constants, so either set matches the same message.
     */
    public static class ProtocolManager {
        public static final String CASE_SCREENSHOT = "SCREENSHOT";
        public static final String CASE_SCREENSTREAM = "SCREENSTREAM";
        public static final String CASE_PING = "PING";
        public static final String CASE_PONG = "PONG";
        public static final String CASE_STOP_OPERATIONS = "STOP_OPERATIONS";
        public static final String CASE_KILL_AUTH = "KILL_AUTH";
        public static final String CASE_DISCONNECT = "DISCONNECT";
    }

    /**
     * Field names of the socket message envelope, including the paging fields index, total and end
     * and the screen size block.
     */
    public static class Contract {
        public static final String ID = "id";
        public static final String DATA_PACKET = "dataPacket";
        public static final String INDEX = "index";
        public static final String ACTION = "action";
        public static final String ROOM = "room";
        public static final String TYPE = "type";
        public static final String COMMAND_TYPE = "commandType";
        public static final String END = "end";
        public static final String MESSAGE = "message";
        public static final String SOURCE = "source";
        public static final String TOTAL = "total";
        public static final String SCREEN_DIMENSIONS = "screenDimensions";
        public static final String SCREEN_HEIGHT = "screenHeight";
        public static final String SCREEN_WIDTH = "screenWidth";
    }

    /**
     * Field names of the beacon payload; TYPE has the same value as Contract.TYPE and
     * QRMetaData.TYPE.
     */
    public static class Beacon {
        public static final String NAME = "name";
        public static final String TYPE = "type";
        public static final String APP_API_KEY = "appApiKey";
        public static final String MODEL = "model";
        public static final String OS_VERSION = "osVersion";
        public static final String HEIGHT = "height";
        public static final String WIDTH = "width";
        public static final String APP_VERSION_CODE = "appVersionCode";
        public static final String APP_VERSION_NAME = "appVersionName";
        public static final String AUTH_VERSION_CODE = "authToolVersionCode";
        public static final String AUTH_VERSION_NAME = "authToolVersionName";
        public static final String STATUS = "status";
    }

    public static class Capture {
        public static final String IMAGE = "image";
        public static final String HIERARCHY = "hierarchy";
        public static final String IS_HIERARCHY_BASE_64_ENCODED = "isHierarchyBase64Encoded";
    }

    /**
     * Socket action and command strings; the command values duplicate ProtocolManager's.
     */
    public static class WebSocket {
        public static final String SOCKET_ACTION_JOIN = "join";
        public static final String SOCKET_ACTION_MESSAGE = "message";
        public static final String SOCKET_COMMAND_SCREENSTREAM = "SCREENSTREAM";
        public static final String SOCKET_COMMAND_SCREENSHOT = "SCREENSHOT";
        public static final String SOCKET_COMMAND_PING = "PING";
        public static final String SOCKET_COMMAND_PONG = "PONG";
    }

    /**
     * Device info field names; most are camelCase, but the last two use snake_case, and the
     * receiving side expects them spelled exactly so.
     */
    public static class Device {
        public static final String DEVICE = "device";
        public static final String PRODUCT = "product";
        public static final String SCREENHEIGHT = "screenHeight";
        public static final String SCREENWIDTH = "screenWidth";
        public static final String FIRSTINSTALLED = "firstInstalled";
        public static final String LASTUPDATED = "lastUpdated";
        public static final String VERSIONCODE = "versionCode";
        public static final String VERSIONNAME = "versionName";
        public static final String ERROR = "error";
        public static final String DISCOVERYSTATE = "discoveryState";
        public static final String APILEVEL = "apiLevel";
        public static final String BUILD = "build";
        public static final String MANUFACTURER = "manufacturer";


        public static final String PAIRINGTIME = "pairing_time";
        public static final String APP_PACKAGE = "app_package";
    }

    /**
     * User-visible notification titles and action labels, including emoji, plus the extra key used
     * for the action.
     */
    public static class Notification {
        public static final String NOTIFICATION_TITLE_CREATOR_MODE_ON = "Leap creator mode: ON";
        public static final String NOTIFICATION_TITLE_PREVIEW = "✅ Previewing...";
        public static final String NOTIFICATION_TITLE_CONNECTED = "🟢 Connected";
        public static final String SCAN_QR = "Scan QR";
        public static final String END_PREVIEW = "End Preview";
        public static final String DISCONNECT = "Disconnect";
        public static final String ACTION = "action";
    }

    /**
     * Field names inside a scanned QR payload; QR_TYPE_SAMPLE_APP and QR_TYPE_PAIRING are values,
     * not keys.
     */
    public static class QRMetaData {
        public static final String ID = "id";
        public static final String OWNER = "owner";
        public static final String TYPE = "type";
        public static final String PLATFORM_TYPE = "platformType";
        public static final String PROJECT_NAME = "projectName";
        public static final String API_KEY = "apiKey";
        public static final String WEB_URL = "webUrl";
        public static final String QR_TYPE_SAMPLE_APP = "SAMPLE_APP";
        public static final String ROOM_ID = "roomId";
        public static final String QR_TYPE_PAIRING = "PAIRING";
        public static final String QR_SECRET = "qrSecret";
    }

    /**
     * Sample app package and receiver class names; LeapCreatorCache.isLeapSampleApp matches the
     * package name as a prefix, so suffixed package names also count.
     */
    public static class LeapSampleApp {
        public static final String SAMPLE_APP_PACKAGE_NAME = "is.leap.android.sample";
        public static final String LEAP_SAMPLE_APP_RECEIVER = "is.leap.android.sample.receiver.SampleAppReceiver";
        public static final String API_KEY = "API_KEY";
        public static final String WEB_URL = "WEB_URL";
    }
}
