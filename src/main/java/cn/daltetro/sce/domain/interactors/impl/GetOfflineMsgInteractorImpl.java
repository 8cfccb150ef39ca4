/*
 * Fetches offline messages for one device from the server's qMemo.php endpoint and delivers them
 * as Memos. run builds a signed XML request through getMsgXml, POSTs it, and reads the reply with
 * getString. It parses that JSON with Gson and posts the result to the Callback on the main
 * thread. The signature sorts the serial, password and nonce as strings, joins them and hashes
 * them with SHA-1 in uppercase hex. Any exception while building, sending, reading or parsing is
 * reported through failedToGetMsg.
 */
package cn.daltetro.sce.domain.interactors.impl;

import android.util.Log;

import cn.daltetro.common.interactor.base.AbstractInteractor;
import cn.daltetro.sce.app.ClientApp;
import cn.daltetro.sce.domain.interactors.GetOfflineMsgInteractor;
import cn.daltetro.sce.domain.model.Memos;

import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class GetOfflineMsgInteractorImpl extends AbstractInteractor implements GetOfflineMsgInteractor {
    private Callback mCallback;
    private String mSN;
    private String mPasswd;
    private String mStartTime;
    private String mToTime;


    public GetOfflineMsgInteractorImpl(String serialNumber, String password, String startTime, String toTime, Callback callback) {
        mSN = serialNumber;
        mPasswd = password;
        mStartTime = startTime;
        mToTime = toTime;
        mCallback = callback;
    }


    @Override
    public void run() {
        try {
            // Host and directory come from ClientApp, so the endpoint follows whatever the app is
            // configured with.
            URL url = new URL(String.format(Locale.CHINA, "http://%s/%s/qMemo.php",
                    ClientApp.getInstance().getApiHostName(),
                    ClientApp.getInstance().getApiDirName()));
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("Charset", "UTF-8");
            String data = getMsgXml(mStartTime, mToTime);
            // Encoded before setting Content-Length so the header counts UTF-8 bytes rather than
            // characters.
            byte[] xml = data.getBytes("UTF-8");
            conn.setRequestProperty("Content-Length", String.valueOf(xml.length));
            conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            Log.e("请求参数", "" + data);
            conn.getOutputStream().write(xml);
            conn.getOutputStream().flush();
            conn.getOutputStream().close();
            // Reading the input stream completes the exchange; an HTTP error status surfaces as an
            // exception here and goes to the catch block.
            String strReturn = getString(conn.getInputStream());
            // The request body is XML, but the reply is parsed as JSON; malformed JSON throws and
            // is reported as a failure, and Gson returns null for an empty body, which is passed
            // on as it is.
            final Memos memos = new Gson().fromJson(strReturn, Memos.class);
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    Log.e("获取留言成功","！！！");
                    mCallback.getMsgSucess(memos);
                }
            });
        } catch (Exception e) {
            Log.e("留言Erro", "" + e.getMessage());
            mMainThread.post(new Runnable() {
                @Override
                public void run() {
                    // The error text may be null when the exception carries no message.
                    mCallback.failedToGetMsg(e.getMessage());
                }
            });
        }
    }

    /**
     * Reads the stream to its end in 1024-byte chunks, then decodes the collected bytes as UTF-8
     * so multibyte characters split across chunks are not broken.
     */
    private static String getString(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        byte[] data = outStream.toByteArray();//网页的二进制数据
        outStream.close();
        inStream.close();
        return new String(data, "UTF-8");//创建一个String对象
    }

    private String getMsgXml(String startTime, String toTime) throws Exception {
        // The same millisecond value is sent as Nonce and mixed into the signature, so the server
        // can recompute Sig from the request.
        long nonce = System.currentTimeMillis();

        // Example: serial "S1", password "pw" and nonce "123" sort to "123", "S1", "pw" and join
        // to "123S1pw" before hashing.
        String signature = dictionarySort(mSN, mPasswd, String.valueOf(nonce));
        String sign = shaEncode(signature);

        StringBuffer xml = new StringBuffer();
        xml.append("<xml>/r/n<ProjectName>S09</ProjectName>/r/n");
        xml.append("<SN>" + mSN + "</SN>/r/n");
        xml.append("<Type>SRC</Type>/r/n");
        xml.append("<QueryLimit>" + "200" + "</QueryLimit>/r/n");  // 数量 最大限制 200条
        xml.append("<FromTime>" + startTime + "</FromTime>/r/n");
        xml.append("<ToTime>" + toTime + "</ToTime>/r/n");
        xml.append("<Nonce>" + nonce + "</Nonce>/r/n");      // 当前时间戳
        xml.append("<Sig>" + sign + "</Sig>/r/n");     //signature签名  将nonce+passwd+SN,按字典进行升序排序后进行字符串链接，再进行sha1加密即可。

        xml.append("</xml>");
        return xml.toString();
    }


    /***
     * 根据SN, password, nonce 对三个参数按字典序进行排序
     * return 排序后的字符拼接
     */

    private String dictionarySort(String sn, String password, String nonce) {
        List sortList = new ArrayList();
        sortList.add(sn);
        sortList.add(password);
        sortList.add(nonce);
        // String.compareTo orders by UTF-16 code units, so digits sort before uppercase letters
        // and uppercase before lowercase.
        Collections.sort(sortList, new SpellComparator());
        return sortList.get(0).toString() + sortList.get(1).toString() + sortList.get(2).toString();
    }

    /**
     * 将字符串 进行 sha1 加密
     */
    private static String shaEncode(String strSrc) {
        MessageDigest md = null;
        String strDes = null;
        try {
            // "SHA" resolves to SHA-1 on standard Java providers, giving a 20-byte digest and
            // therefore 40 hex characters.
            md = MessageDigest.getInstance("SHA");
            byte[] bt = md.digest(strSrc.getBytes("UTF-8"));
            StringBuffer stringBuffer = new StringBuffer();
            for (int i = 0; i < bt.length; i++) {
                // Masking gives 0..255; values below 16 get a leading zero so each byte is two
                // digits, e.g. 0x0A becomes "0a" and later "0A".
                int value = bt[i] & 0xFF;
                if (value < 0x10) {
                    stringBuffer.append(0);
                }
                stringBuffer.append(Integer.toHexString(value));
                strDes = stringBuffer.toString();
            }
            strDes = strDes.toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
            // On any failure the signature becomes an empty string and the request is still built
            // with it.
            return "";
        }
        return strDes;
    }

    /**
     * 对字符串进行排序
     */
    private class SpellComparator implements Comparator {
        @Override
        public int compare(Object o1, Object o2) {
            try {
                String s1 = new String(o1.toString().getBytes());
                String s2 = new String(o2.toString().getBytes());
                return s1.compareTo(s2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return 0;
        }
    }
}
