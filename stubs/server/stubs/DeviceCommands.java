/*
 * Part of the device stand-in (DeviceServer): how a device answers command 49 [sn, sub, ...].
 * The answer is 51 [sn, sub, ...] with the results the app's screens read; a set stores its value
 * in the DeviceState, so the matching get returns it. Some sub-commands also make the device
 * report later by itself (49 [sn, sub, ...]): Wi-Fi switched (0xB4), firmware progress (0xD8), a
 * peripheral paired (0xBB: "0" already there, "1" added with its JSON, "2" unknown type).
 */
package stubs;

import cn.daltetro.common.socket.Command;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

class DeviceCommands {

    /** A picture the device takes: a plain JPEG of a grey frame. */
    static byte[] picture() throws IOException {
        BufferedImage image = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(96, 125, 139));
        g.fillRect(0, 0, 320, 240);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    static void answer(DeviceServer.DeviceState d, Command cmd, DeviceServer.Session session) throws Exception {
        String sn = d.sn;
        byte[] sub = cmd.getArgument(1);
        byte[] arg2 = cmd.getArgument(2);
        switch (sub[0] & 0xFF) {
            case 0xB0: // live video: answered as 0xB1 with the stream's cid (the SN's digits), its
                // user and password for the video service, and whether the light goes on ("0");
                // while the device records by itself, cid "3": refused
                if (d.status[9] != 0) {
                    session.send(51, sn, new byte[]{(byte) 0xB1}, "3".getBytes());
                    break;
                }
                session.send(51, sn, new byte[]{(byte) 0xB1}, sn.replaceAll("\\D", "").getBytes(), sn.getBytes(),
                        d.password.getBytes(), "0".getBytes());
                break;
            case 0xC5: // the device's own (local) recording on/off: status byte 9
                d.status[9] = (byte) (d.status[9] == 0 ? 1 : 0);
                session.send(51, sn, sub);
                break;
            case 0xD9: // fill light on/off: "1" on, "0" off
                d.fillLight = !d.fillLight;
                session.send(51, sn, sub, text(d.fillLight ? 1 : 0));
                break;
            case 0xA7: // version
                session.send(51, sn, sub, d.version.getBytes());
                break;
            case 0xD0: // log URL
                String log = "主机 " + sn + " 日志\n版本 " + d.version + "\n";
                session.send(51, sn, sub, CloudServer.putFile("log_" + sn + ".txt", log.getBytes()).getBytes());
                break;
            case 0xA0: // settings: [mode, reminder, active video, speech], version
                session.send(51, sn, sub, new byte[]{(byte) d.mode, (byte) (d.reminderOn ? 1 : 0),
                        (byte) d.activeVideo, (byte) d.bdSpeech}, d.version.getBytes());
                break;
            case 0xCA: // reminder and activity alarm: reminder, alarm, days, end hour, start hour
                session.send(51, sn, sub, text(d.reminderOn ? 1 : 0), text(d.alarmOn ? 1 : 0),
                        text(d.reminderDays), text(d.alarmEnd), text(d.alarmStart));
                break;
            case 0xC8: // reminder on/off
                d.reminderOn = !d.reminderOn;
                session.send(51, sn, sub);
                break;
            case 0xCB: // reminder interval in days
                d.reminderDays = arg2[0];
                session.send(51, sn, sub);
                break;
            case 0xC9: // activity alarm on/off; off stays off without a door magnet or PIR
                d.alarmOn = !d.alarmOn && alarmDevice(d) != null;
                session.send(51, sn, sub, text(d.alarmOn ? 1 : 0));
                break;
            case 0xCD: // the peripheral the activity alarm watches (subtype 2)
                int chosen = new JSONObject(new String(arg2)).getInt("id");
                for (JSONObject p : d.peripherals) {
                    if (p.getInt("type") == 14 || p.getInt("type") == 10) {
                        p.put("subtype", p.getInt("id") == chosen ? 2 : 1);
                    }
                }
                session.send(51, sn, sub);
                break;
            case 0xCC: // activity alarm hours: end, start
                d.alarmEnd = arg2[0];
                d.alarmStart = cmd.getArgument(3)[0];
                session.send(51, sn, sub);
                break;
            case 0xB9: // peripherals
                session.send(51, sn, sub, d.peripheralsJson().getBytes());
                break;
            case 0xBA: // pairing: the peripheral whose button is pressed, if any, is reported
                session.send(51, sn, sub);
                d.pairingOpen = true;
                JSONObject pressed = d.pairing;
                d.pairing = null;
                if (pressed != null) {
                    String result;
                    if (d.peripheral(pressed.getInt("id")) != null) {
                        result = "0";
                    } else if (!Arrays.asList(2, 5, 8, 10, 12, 14).contains(pressed.getInt("type"))) {
                        result = "2";
                    } else {
                        d.peripherals.add(pressed);
                        result = "1";
                    }
                    session.sendLater(100, 49, sn, new byte[]{(byte) 0xBB}, result.getBytes(), pressed.toString().getBytes());
                }
                break;
            case 0xBD: // pairing cancelled
                d.pairing = null;
                d.pairingOpen = false;
                session.send(51, sn, sub);
                break;
            case 0xB5: // add or update a peripheral
            case 0xBE: // edit a peripheral's name and note
                JSONObject changed = new JSONObject(new String(arg2, "UTF-8"));
                JSONObject stored = d.peripheral(changed.getInt("id"));
                if (stored == null) {
                    d.peripherals.add(changed);
                } else {
                    for (String key : new String[]{"type", "subtype", "name", "description", "usage"}) {
                        stored.put(key, changed.get(key));
                    }
                }
                session.send(51, sn, sub);
                break;
            case 0xBC: // delete a peripheral
                d.peripherals.remove(d.peripheral(new JSONObject(new String(arg2, "UTF-8")).getInt("id")));
                session.send(51, sn, sub);
                break;
            case 0xBF: // mark or unmark a peripheral for alarm (a disabled one, usage 2, stays so)
                JSONObject marked = d.peripheral(new JSONObject(new String(arg2, "UTF-8")).getInt("id"));
                int usage = marked.getInt("usage") & 0x0F;
                if (usage != 2) {
                    marked.put("usage", (marked.getInt("usage") & ~0x0F) | (1 - usage));
                }
                session.send(51, sn, sub);
                break;
            case 0xAD: // the day's temperature readings, one a line; none: empty
                List<String> readings = d.temperatures.get(new String(arg2));
                session.send(51, sn, sub, arg2, (readings == null ? "" : String.join("\r\n", readings)).getBytes());
                break;
            case 0xC7: // the day's activity records; none: "null"
                List<JSONObject> records = d.activities.get(new String(arg2));
                session.send(51, sn, sub, (records == null || records.isEmpty() ? "null"
                        : new JSONArray(records).toString()).getBytes("UTF-8"));
                break;
            case 0xA4: // a code for binding a phone user, sent by SMS (printed): "000000" sent
                String phone = new String(arg2);
                if (!phone.matches("1\\d{10}")) {
                    session.send(51, sn, sub, "160001".getBytes());
                    break;
                }
                String code = String.format("%06d", new Random().nextInt(1000000));
                d.userCodes.put(phone, code);
                System.out.println("[device stand-in] 验证码 " + phone + ": " + code);
                session.send(51, sn, sub, "000000".getBytes());
                break;
            case 0xA5: // bind the phone user: "0" bound, "3" already bound, "2" wrong code; and the user name
                String user = new String(arg2);
                String result = !new String(cmd.getArgument(3)).equals(d.userCodes.get(user)) ? "2"
                        : d.users.add(user) ? "0" : "3";
                if (!result.equals("2")) {
                    d.userCodes.remove(user);
                }
                session.send(51, sn, sub, result.getBytes(), user.getBytes());
                break;
            case 0xC0: // factory reset
                DeviceServer.DeviceState fresh = new DeviceServer.DeviceState(sn, d.password);
                d.mode = fresh.mode;
                d.activeVideo = fresh.activeVideo;
                d.volume = fresh.volume;
                d.reminderOn = fresh.reminderOn;
                d.alarmOn = fresh.alarmOn;
                session.send(51, sn, sub);
                break;
            case 0xAB: // reboot
                session.send(51, sn, sub);
                break;
            case 0xC6: // device password
                d.password = new String(arg2);
                session.send(51, sn, sub);
                break;
            case 0xCE: // volume
                session.send(51, sn, sub, text(d.volume));
                break;
            case 0xCF: // set volume
                d.volume = arg2[0];
                session.send(51, sn, sub);
                break;
            case 0xD4: // active video
                session.send(51, sn, sub, text(d.activeVideo));
                break;
            case 0xD5: // active video on/off; needs a peripheral to start it
                if (d.peripherals.isEmpty()) {
                    session.send(51, sn, sub, "2".getBytes());
                    break;
                }
                d.activeVideo = 1 - d.activeVideo;
                session.send(51, sn, sub, text(d.activeVideo));
                break;
            case 0xDD: // away mode
                session.send(51, sn, sub, text(d.mode));
                break;
            case 0xDE: // away mode on/off
                d.mode = 1 - d.mode;
                d.status[13] = (byte) d.mode;
                session.send(51, sn, sub);
                break;
            case 0xE1: // speech recognition: 2 on, 0 off
                d.bdSpeech = arg2[0];
                session.send(51, sn, sub);
                break;
            case 0xE2: // door-not-closed voice tip: get, or set with a byte
                if (arg2 != null) {
                    d.doorTip = arg2[0];
                }
                session.send(51, sn, sub, new byte[]{d.doorTip});
                break;
            case 0xD1: // photo and video resolution
                session.send(51, sn, sub, new byte[]{(byte) d.photoResolution}, new byte[]{(byte) d.videoResolution});
                break;
            case 0xD2:
                d.photoResolution = arg2[0];
                session.send(51, sn, sub);
                break;
            case 0xD3:
                d.videoResolution = arg2[0];
                session.send(51, sn, sub);
                break;
            case 0xD7: // firmware update check: "0" and the offer, or "1" and why not
                if (d.newFirmware == null) {
                    session.send(51, sn, sub, "1".getBytes(), "当前已是最新版本".getBytes());
                } else {
                    String offer = new JSONObject().put("versionName", d.newFirmware)
                            .put("content", "修复问题;提升稳定性").put("fileSize", 3145728).toString();
                    session.send(51, sn, sub, "0".getBytes(), offer.getBytes());
                }
                break;
            case 0xD8: // firmware download and update, reported as progress
                if (d.newFirmware == null) {
                    session.sendLater(0, 49, sn, sub, "1".getBytes(), "当前已是最新版本".getBytes());
                    break;
                }
                for (int progress = 25; progress <= 100; progress += 25) {
                    session.sendLater(progress * 4, 49, sn, sub, "0".getBytes(), text(progress));
                }
                d.version = d.newFirmware;
                d.newFirmware = null;
                break;
            case 0xB7: // voice schedules, and "1" when a voice is set, "0" when not
                session.send(51, sn, sub, d.schedules[0], d.schedules[1], d.schedules[2],
                        text(d.voiceUrl == null ? 0 : 1));
                break;
            case 0xB8: // set voice schedules: "0" saved, "1" no voice set yet
                if (d.voiceUrl == null) {
                    session.send(51, sn, sub, "1".getBytes());
                    break;
                }
                for (int i = 0; i < 3; i++) {
                    byte[] order = cmd.getArgument(2 + i);
                    System.arraycopy(order, 0, d.schedules[i], 0, Math.min(order.length, 10));
                }
                session.send(51, sn, sub, "0".getBytes());
                break;
            case 0xDA: // voice source: the device fetches it
                InputStream in = new URL(new String(arg2)).openStream();
                in.readAllBytes();
                in.close();
                d.voiceUrl = new String(arg2);
                session.send(51, sn, sub);
                break;
            case 0xB2: // saved Wi-Fi networks and whether Wi-Fi is on
                session.send(51, sn, sub, new JSONArray(d.wifi).toString().getBytes(), text(d.wifiOn ? 1 : 0));
                break;
            case 0xA3: // Wi-Fi on/off: "1" no SIM to fall back on, "2" the hot spot is on
                if (d.wifiOn && !d.hasSim) {
                    session.send(51, sn, sub, "1".getBytes());
                } else if (!d.wifiOn && d.apOn) {
                    session.send(51, sn, sub, "2".getBytes());
                } else {
                    d.wifiOn = !d.wifiOn;
                    session.send(51, sn, sub, "0".getBytes());
                }
                break;
            case 0xAC: // switch to a saved network, reported when done
                int networkId = Integer.parseInt(new String(arg2));
                for (JSONObject w : d.wifi) {
                    w.put("mStatus", w.getInt("mNetworkId") == networkId ? 0 : 2);
                }
                session.send(51, sn, sub);
                session.sendLater(100, 49, sn, new byte[]{(byte) 0xB4});
                break;
            case 0xB6: // forget saved networks
                d.wifi.clear();
                session.send(51, sn, sub);
                break;
            case 0xB3: // networks in range, one a line
                session.send(51, sn, sub, String.join("\r\n", d.ssidsInRange).getBytes());
                break;
            case 0xA2: // add a network and switch to it: "0" accepted
                String ssid = new String(arg2);
                if (!d.ssidsInRange.contains(ssid)) {
                    session.send(51, sn, sub, "1".getBytes());
                    break;
                }
                int id = 1;
                for (JSONObject w : d.wifi) {
                    id = Math.max(id, w.getInt("mNetworkId") + 1);
                    w.put("mStatus", 2);
                }
                d.wifi.add(new JSONObject().put("mSSID", ssid).put("mStrength", 60).put("mStatus", 0).put("mNetworkId", id));
                d.wifiOn = true;
                session.send(51, sn, sub, "0".getBytes());
                session.sendLater(100, 49, sn, new byte[]{(byte) 0xB4});
                break;
            case 0xAE: // hot spot: on, name, password
                session.send(51, sn, sub, text(d.apOn ? 1 : 0), d.apName.getBytes(), d.apPassword.getBytes());
                break;
            case 0xA6: // hot spot on/off; needs a SIM card
                if (!d.hasSim) {
                    session.send(51, sn, sub, "1".getBytes());
                    break;
                }
                d.apOn = !d.apOn;
                session.send(51, sn, sub, "0".getBytes());
                break;
            case 0xAF: // hot spot password
                d.apPassword = new String(arg2);
                session.send(51, sn, sub);
                break;
            default:
                System.out.println("[device stand-in] 49 sub " + Integer.toHexString(sub[0] & 0xFF)
                        + " not answered, arguments " + Arrays.toString(cmd.getArgument(2)));
                break;
        }
    }

    private static JSONObject alarmDevice(DeviceServer.DeviceState d) throws Exception {
        for (JSONObject p : d.peripherals) {
            if (p.getInt("type") == 14 || p.getInt("type") == 10) {
                return p;
            }
        }
        return null;
    }

    private static byte[] text(int value) {
        return String.valueOf(value).getBytes();
    }
}
