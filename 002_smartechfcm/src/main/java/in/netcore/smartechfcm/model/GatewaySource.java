/*
 * Names the push gateways a message can come from, each with a numeric code that getCode returns.
 */
package in.netcore.smartechfcm.model;

public enum GatewaySource {
    GW_SOURCE_FCM(1),
    GW_SOURCE_PUSH_AMP(3),
    GW_SOURCE_XIAOMI(10),
    GW_SOURCE_BAIDU(11);

    private int code;

    GatewaySource(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Codes 1, 3 and 10 map to their own constants; every other code, including 11, yields
     * GW_SOURCE_FCM.
     */
    public static GatewaySource fromCode(int sourceCode) {

        if (sourceCode == GW_SOURCE_FCM.getCode()) {
            return GW_SOURCE_FCM;
        } else if (sourceCode == GW_SOURCE_PUSH_AMP.getCode()) {
            return GW_SOURCE_PUSH_AMP;
        } else if (sourceCode == GW_SOURCE_XIAOMI.getCode()) {
            return GW_SOURCE_XIAOMI;
        } else {
            return GW_SOURCE_FCM;
        }
    }
}
