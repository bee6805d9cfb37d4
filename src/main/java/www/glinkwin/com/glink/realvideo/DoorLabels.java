/*
 * Sets three labels from four status bytes in one static call. Each case is a byte cast, so codes
 * above 0x7F match their negative byte value; pos is read only when op is 0x66.
 */
package www.glinkwin.com.glink.realvideo;

import android.content.Context;
import android.widget.TextView;

import www.doorway.com.imass.R;

/**
 * The door status labels of the door live views: mains power, battery, and what the door does
 * or where it stands. 0xFF blanks a label; codes not listed leave it as it is.
 */
final class DoorLabels {
    private DoorLabels() {
    }

    /**
     * The labels come in the order ac, door, battery, but the bytes in the order ac, battery, op,
     * pos; callers must keep both orders straight.
     */
    static void show(Context ctx, TextView acLabel, TextView doorLabel, TextView batteryLabel, byte ac, byte battery, byte op, byte pos) {
        switch (ac) {
            case (byte) 0xFF: acLabel.setText(" "); break;
            case (byte) 0x11: acLabel.setText(ctx.getString(R.string.str_ble_acpower_ok)); break;
            case (byte) 0x4D: acLabel.setText(ctx.getString(R.string.str_ble_acpower_ko)); break;
            default: break;
        }
        switch (battery) {
            case (byte) 0xFF: batteryLabel.setText(" "); break;
            case (byte) 0x11: batteryLabel.setText(ctx.getString(R.string.str_ble_battery_ok)); break;
            case (byte) 0x7D: batteryLabel.setText(ctx.getString(R.string.str_ble_battery_ko)); break;
            default: break;
        }
        switch (op) {
            case (byte) 0xFF: doorLabel.setText(" "); break;
            case (byte) 0x22: doorLabel.setText(ctx.getString(R.string.str_ble_door_opening)); break;
            case (byte) 0x35: doorLabel.setText(ctx.getString(R.string.str_ble_door_closeing)); break;
            case (byte) 0x4B: doorLabel.setText(ctx.getString(R.string.str_ble_door_locked)); break;
            case (byte) 0xCC: doorLabel.setText(ctx.getString(R.string.str_ble_door_safe)); break;
            case (byte) 0x66: // idle: where the door stands
                int text;
                // pos is compared as a signed byte, so 0xFE matches -2; any other value, such as
                // 0x32, gives the idle text.
                switch (pos) {
                    case 0x00: text = R.string.str_ble_door_closed; break;
                    case 0x01: text = R.string.str_ble_door_sts_opened; break;
                    case 0x64: text = R.string.str_ble_door_opened; break;
                    case (byte) 0xFE: text = R.string.str_ble_door_sts_errr_limt; break;
                    default: text = R.string.str_ble_door_sts_idle; break;
                }
                doorLabel.setText(ctx.getString(text));
                break;
            default: break;
        }
    }
}
