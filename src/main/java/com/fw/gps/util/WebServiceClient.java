/*
 * Sends one form-encoded POST to a web-service method and hands the text of the reply's first XML
 * element to registered listeners. A request method first builds the body from a key and the
 * caller's map, then starts a worker thread. That thread shows a loading dialog, posts the
 * request, reads and, if possible, un-gzips the reply, and pulls out the first element's text. It
 * then calls the listeners, either through a handler on the caller's thread or directly on the
 * worker, and dismisses the dialog. Dialog and error-toast handlers exist only when a loading
 * message was given, so the same instance field gates both features.
 */
package com.fw.gps.util;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fw.gps.lhyk.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import org.ksoap2.serialization.SoapObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 客户端webservice数据处理工具
 *
 */
public class WebServiceClient {

    /**
     * API调用key
     */
    private String apiKey ="YOUR_API_KEY";

    private Context context;

    /**
     * Created by showDialogHandler and dismissed by dismissDialogHandler; it stays null until the
     * first show message is handled.
     */
    private Dialog progressDialog;

    /**
     * HTTP服务地址
     */
    private String baseUrl;

    /**
     * webservice 方法名称
     */
    private String methodName;

    /**
     * 请求的code序号
     */
    private int requestCode;

    /**
     *http请求参数
     */
    private SoapObject soapRequest;

    /**
     * 显示加载对话框
     */
    private Handler showDialogHandler;

    /**
     * 隐藏加载对话框
     */
    private Handler dismissDialogHandler;

    /**
     * 显示错误提示
     */
    private Handler errorToastHandler;

    /**
     * 成功回调消息
     */
    private Handler successHandler;

    /**
     * 读取到的内容
     */
    private String responseText = null;

    /**
     * 线程
     */
    private Thread workerThread = null;

    /**
     * 存放回调方法
     */
    private Vector listeners = new Vector();

    /**
     * 回调监听锁
     */
    private Lock listenerLock = new ReentrantLock();

    /**
     * 加载框提示文字
     */
    private String loadingMessage;

    /**
     * 是否支持GZIP压缩
     */
    private boolean useGzip = gzipEnabled;

    /**
     * 是否显示错误提示
     */
    private boolean showErrorToast = true;

    /**
     *
     * @param loadingMessage - 请求加载框显示的内容如果loadingMessage==null那么不显示加载对话框
     */
    public WebServiceClient(Context context, int requestCode, String loadingMessage,String methodName) {
        // The no-argument Handler created in initHandlers binds to the looper of the thread
        // running this constructor, so construction must happen on a thread with a Looper,
        // normally the UI thread.
        this.methodName = methodName;
        //读取服务器访问地址
        this.baseUrl =  AppSettings.getInstance(context).getServerPath();
        //创建SOAP请求对象
        soapRequest = new SoapObject("http://tempuri.org/",this.methodName);
        this.context = context;
        this.requestCode = requestCode;
        // A null or empty message leaves every dialog and toast handler null, so such a client
        // shows no dialog and no error toast.
        if(loadingMessage != null && loadingMessage.length() > 0) {
            this.loadingMessage = loadingMessage;
            //初始化handlers
            initHandlers();
        }
    }

    /**
     *
     * @param showLoadingMessage 是否显示请求加载框
     */
    public WebServiceClient(Context context, int requestCode, boolean showLoadingMessage,String methodName) {
        this.methodName = methodName;
        this.soapRequest = new SoapObject("http://tempuri.org/", this.methodName);
        this.context = context;
        AppSettings appSettings =  AppSettings.getInstance(context);
        this.baseUrl = appSettings.getServerPath();

        this.requestCode = requestCode;
        // When false, loadingMessage stays null, which also turns off the error toast in
        // sendRequest.
        if(showLoadingMessage){
            Resources res = context.getResources();
            this.loadingMessage = (String) res.getText(R.string.loading_message);
        //初始化handlers
            initHandlers();
        }
    }

    /**
     *
     * @param showLoadingMessage 是否显示请求加载框
     * @param showErrorToast 是否显示功能请求失败的提示
     */
    public WebServiceClient(Context context, int requestCode, boolean showLoadingMessage, boolean showErrorToast,String methodName) {
        this.methodName = methodName;
        this.soapRequest = new SoapObject("http://tempuri.org/", this.methodName);
        this.context = context;
        this.baseUrl = AppSettings.getInstance(context).getServerPath();

        this.requestCode = requestCode;
        if(showLoadingMessage){
            Resources res = context.getResources();
            this.loadingMessage = (String) res.getText(R.string.loading_message);
            //初始化handlers
            initHandlers();
        }

        // This flag is only read inside errorToastHandler, which exists only when
        // showLoadingMessage is true; with no dialog there is no toast whatever this value is.
        this.showErrorToast = showErrorToast;
    }

    /**
     *
     * @param baseUrl - HTTP请求地址
     * @param showLoadingMessage 是否显示请求加载框
     */
    public WebServiceClient(Context context, String baseUrl, int requestCode, boolean showLoadingMessage,String methodName) {
        this.methodName = methodName;
        //创建SOAP请求对象
        this.soapRequest = new SoapObject("http://tempuri.org/", this.methodName);
        this.context = context;
        // Unlike the other constructors, the caller-given address is used as is and AppSettings is
        // not consulted.
        this.baseUrl = baseUrl;
        this.requestCode = requestCode;
        if(showLoadingMessage){
            Resources res = context.getResources();
            this.loadingMessage = (String) res.getText(R.string.loading_message);
            initHandlers();
        }
    }

    /**
     * 初始化显示、隐藏加载框及错误提示的handlers
     */
    private void initHandlers() {
        // Runs on the constructing thread's looper, so the dialog is built and shown there even
        // though the message comes from the worker thread.
        showDialogHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    super.handleMessage(msg);
                    // A fresh dialog replaces any earlier one in progressDialog each time this
                    // message is handled.
                    progressDialog = createLoadingDialog(WebServiceClient.this.context, WebServiceClient.this.loadingMessage);
                    progressDialog.show();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        dismissDialogHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    super.handleMessage(msg);
                    // The null check covers a dismiss that arrives when showing the dialog failed
                    // and left the field unset.
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };

        errorToastHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    super.handleMessage(msg);
                    // This message is only sent when loadingMessage is non-null, so the check
                    // mainly lets showErrorToast switch the toast off.
                    if (showErrorToast && loadingMessage != null) {
                        Toast.makeText(context, R.string.network_error, 3000).show();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        };
    }

    /**
     * Shared by all instances and copied into useGzip when an instance is created; sendRequest
     * clears it after a reply fails to un-gzip, so clients created later stop asking for gzip
     * while the current one keeps its copy.
     */
    private static boolean gzipEnabled = true;
    /**
     *请求参数
     */
    String requestParams;



    /**
     * 添加回调方法，监听
     * @param listener
     */
    public void addListener(ResponseListener listener) {
        // The lock covers only additions; notifyListeners walks the Vector without taking it.
        listenerLock.lock();
        try {
            listeners.addElement(listener);
        } finally {
            listenerLock.unlock();
        }
    }

    /**
     * 循环回调方法列表
     * @param methodName
     * @param requestCode
     * @param requestResult
     */
    public void notifyListeners(String methodName, int requestCode, String requestResult) {
        //使用Enumeration遍历Vector容器
        //Enumeration 接口 API提供的方法与Iterator接口的方法对应,hasMoreElements()相当于hasNext() nextElement()相当于next()
        Enumeration e;
        // The catch sits outside the loop, so an exception thrown by one listener stops the walk
        // and later listeners are not called for this response.
        try {
            e = this.listeners.elements();
            while (e.hasMoreElements()) {
                ResponseListener l = (ResponseListener) e.nextElement();
                l.onResponse(methodName, requestCode, requestResult);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * 回调监听接口
     */
    public interface ResponseListener extends EventListener {
        /**
         * responseText is null when the request, the reply parse or the first element's text
         * failed.
         */
        void onResponse(String methodName, int requestCode, String responseText);
    }


    /**
     * 发送请求
     */
    private Runnable requestRunnable = new Runnable() {
        @Override
        public void run() {

            // Gives the worker thread its own Looper, so listeners called directly here can show
            // toasts and loopForToasts can run.
            Looper.prepare();

            // Sent from the worker thread but handled on the constructing thread, where the dialog
            // is actually shown.
            if (WebServiceClient.this.showDialogHandler != null) {
                WebServiceClient.this.showDialogHandler.sendEmptyMessage(0);
            }
            //发送HTTP请求
            WebServiceClient.this.responseText = sendRequest();
            // successHandler is only set by requestWithCallback, and then listeners run on the
            // thread that made that call; otherwise they run right here on the worker thread.
            if(WebServiceClient.this.successHandler != null) {
                WebServiceClient.this.successHandler.sendEmptyMessage(0);
            } else {
                WebServiceClient.this.notifyListeners(methodName, requestCode, responseText);
            }
            // Posted after the result is delivered; when both handlers share a looper, listeners
            // run before the dialog is dismissed.
            if (WebServiceClient.this.dismissDialogHandler != null) {
                WebServiceClient.this.dismissDialogHandler.sendEmptyMessage(0);
            }
            // runs what is queued here, toasts of listeners called on this thread included, then
            // lets the worker thread end
            loopForToasts();
        }
    };

    /**
     * Runs the calling thread's looper for 5 s, long enough for a toast shown on that thread to
     * come and go (a long one lasts 3.5 s), then quits it, so the thread can end.
     */
    public static void loopForToasts() {
        // Requires a Looper already prepared on the calling thread and not yet looping, as the
        // request thread arranges; new Handler() throws otherwise.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Looper.myLooper().quit();
            }
        }, 5000);
        // Blocks here, handling queued messages such as toasts, until the posted runnable quits
        // the looper 5 s later.
        Looper.loop();
    }

    /**
     * 返回数据结果处理
     */
    private String sendRequest() {
        String result = null;
        try {
            // The method name is joined to the server address with a slash, so the same base
            // address serves every method.
            URL url = new URL(this.baseUrl + "/" + this.methodName);
            // requestParams is filled in by the request methods before the thread starts; if it
            // were null, the exception would land in the outer catch and the result would be null.
            byte[] data = requestParams.getBytes();
            if (Application.isDebuggable) {
                Log.i("WebService", "Request[" + this.methodName + "]:" + data.length);
            }
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            //设置超时时间
            connection.setConnectTimeout(10000);

            //设置允许数据输出
            connection.setDoOutput(true);
            //设置允许数据读取
            connection.setDoInput(true);
            //缓存策略
            connection.setUseCaches(false);
            // The body holds the same key=value pairs a form would send, and it is written before
            // the reply is read.
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml");
            // gzip is only asked for; the server may still send plain bytes, which the un-gzip
            // step below handles.
            if (useGzip) {
                connection.setRequestProperty("Accept-Encoding", "gzip");
            }
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("Content-Length", String.valueOf(data.length));
            //写入请求参数
            connection.getOutputStream().write(data);
            connection.getOutputStream().flush();
            connection.getOutputStream().close();
            // For an HTTP error status, HttpURLConnection throws here, so the outer catch returns
            // null and the error toast may be shown.
            InputStream inputStream = connection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                output.write(buf, 0, len);
            }
            byte responseByte[] = output.toByteArray();
            // gunzip returns null for data that is not gzip, so a plain reply falls through
            // unchanged and the shared flag turns gzip off for later clients.
            if (useGzip) {
                byte[] unzipData = gunzip(responseByte);
                if (unzipData != null) {
                    if (Application.isDebuggable) {
                        Log.i("WebService", "Reponse[" + this.methodName + "]:" + unzipData.length + ",GZIP:"
                                + responseByte.length + "," + new String(unzipData, "UTF-8"));
                    }
                    responseByte = unzipData;
                } else {
                    gzipEnabled = false;
                    if (Application.isDebuggable) {
                        Log.i("WebService", "Reponse[" + this.methodName + "]:" + responseByte.length + "," + new String(responseByte, "UTF-8"));
                    }
                }
            } else {
                if (Application.isDebuggable) {
                    Log.i("WebService", "Reponse[" + this.methodName + "]:" + responseByte.length + "," + new String(responseByte, "UTF-8"));
                }
            }
            output.close();
            inputStream.close();

            //解析返回xml数据，获取第一个标签文本
            XmlPullParser parser = Xml.newPullParser();
            try {
                // Only the text of the first start tag is kept; for example, a reply whose first
                // element is a string element holding abc gives "abc". A reply with no element
                // gives null, and a first element holding child elements makes nextText throw,
                // which is caught here and also gives null.
                parser.setInput(new ByteArrayInputStream(responseByte), "UTF-8");
                int event = parser.getEventType();   //获得当前事件类型
                while (event != XmlPullParser.END_DOCUMENT) {
                    if (event == XmlPullParser.START_TAG) {
                        result = parser.nextText();
                        break;
                    }
                    event = parser.next();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return result;
        } catch (Exception e) {
            Log.i("Webservice", this.methodName + " Get Failed");
            e.printStackTrace();
            // A non-null loadingMessage is the sign that initHandlers ran, so errorToastHandler is
            // non-null whenever this branch sends to it.
            if (this.loadingMessage != null) {
                WebServiceClient.this.errorToastHandler.sendEmptyMessage(0);
            }
            return null;
        }


    }

    /**
     * 展示加载对话框
     * @param context
     * @param msg
     * @return
     */
    public static Dialog createLoadingDialog(Context context, String msg) {
        // Must be called on a thread with a Looper, which showDialogHandler ensures by running on
        // the constructing thread.
        LayoutInflater inflater = LayoutInflater.from(context);
        //得到加载view
        View v = inflater.inflate(R.layout.loading_dialog, null);
        //加载布局
        LinearLayout layout = (LinearLayout)v.findViewById(R.id.dialog_view);
        //显示动画的ImageView
        ImageView spaceshipImage = (ImageView) v.findViewById(R.id.img);
        TextView tipTextView = (TextView) v.findViewById(R.id.tipTextView);
        //加载动画
        Animation hyperspaceJumpAnimation = AnimationUtils.loadAnimation(context, R.anim.loading_animation);
        //使用ImageView显示动画
        spaceshipImage.startAnimation(hyperspaceJumpAnimation);
        tipTextView.setText(msg);//设置加载信息
        Dialog loadingDialog = new Dialog(context, R.style.loading_dialog);//创建自定义样式dialog

        // The back key cannot close the dialog, so it stays until dismissDialogHandler handles its
        // message.
        loadingDialog.setCancelable(false);// 不可以用“返回键”取消
        loadingDialog.setContentView(layout, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));//设置布局
        return loadingDialog;
    }

    /**
     * 解压GZIP
     * @param compressedData
     * @return
     */
    public static byte[] gunzip(byte[] compressedData) {
        // Any failure, including input that lacks the gzip header, is caught and turned into a
        // null return, which callers treat as "not compressed".
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(compressedData);
            GZIPInputStream gzis = new GZIPInputStream(bais);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int len;
            while ((len = gzis.read(buf)) != -1) {
                baos.write(buf, 0, len);
            }
            byte[] decompressedData = baos.toByteArray();
            baos.close();
            gzis.close();
            bais.close();
            return decompressedData;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;

    }

    /**
     * 线程执行请求
     * @param requestParam
     */
    public void requestWithCallback(HashMap requestParam) {
        // The stored key from AppSettings is sent, URL-encoded, for every method except the six
        // login, password-reset and registration calls, and only when it is non-empty; otherwise
        // apiKey is sent. For example, with requestParams null and a stored key of a b, the body
        // starts as Key=a+b.
        if (!(methodName.equals("Login") || methodName.equals("LoginByAndroid") || methodName.equals("Forgot") || methodName.equals("ForgotCheck") || methodName.equals("Register") || methodName.equals("RegisterCheck")) && AppSettings.getInstance(context).getKey2018() != null && AppSettings.getInstance(context).getKey2018().length() > 0) {
            try {
                if (requestParams != null && requestParams.length() != 0) {
                    requestParams = requestParams + "&Key=" + URLEncoder.encode(AppSettings.getInstance(context).getKey2018(), "utf-8");
                } else {
                    requestParams = "Key=" + URLEncoder.encode(AppSettings.getInstance(context).getKey2018(), "utf-8");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        } else {
            if (requestParams != null && requestParams.length() != 0) {
                // apiKey is appended without URL encoding, unlike the stored key above.
                requestParams = requestParams + "&Key=" + apiKey;
            } else {
                requestParams = "Key=" + apiKey;
            }
        }
        // Map keys go in as they are and values are encoded from toString, so a null value throws
        // NullPointerException, which this catch does not handle; pair order follows the HashMap's
        // iteration order. For example, a key of id and a value of 5 add &id=5.
        Iterator entries = requestParam.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            try {
                // requestParams is a field, so anything already in it, from code in this package
                // or an earlier call on the same instance, stays at the front and the new pairs
                // are appended after it.
                if (requestParams != null && requestParams.length() != 0) {
                    requestParams = requestParams + "&" + entry.getKey() + "=" + URLEncoder.encode(entry.getValue().toString(), "utf-8");
                } else {
                    requestParams = entry.getKey() + "=" + URLEncoder.encode(entry.getValue().toString(), "utf-8");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        // Created on the calling thread, so listeners run on that thread's looper once the worker
        // thread sends its message.
        this.successHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                try {
                    super.handleMessage(msg);
                    WebServiceClient.this.notifyListeners(WebServiceClient.this.methodName, WebServiceClient.this.requestCode, WebServiceClient.this.responseText);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        };
        //启动线程请求
        this.workerThread = new Thread(this.requestRunnable);
        // The worker thread also shows and dismisses the dialog through the constructor's
        // handlers, then keeps its own looper running for 5 s before ending.
        this.workerThread.start();
    }



    /**
     * 线程请求
     * @param requestParam
     */
    public void requestWithoutCallback(HashMap requestParam) {
        // The body is built the same way as in requestWithCallback; the only difference is that no
        // successHandler is created here.
        if (!(methodName.equals("Login") || methodName.equals("LoginByAndroid") || methodName.equals("Forgot") || methodName.equals("ForgotCheck") || methodName.equals("Register") || methodName.equals("RegisterCheck")) && AppSettings.getInstance(context).getKey2018() != null && AppSettings.getInstance(context).getKey2018().length() > 0) {
            try {
                if (requestParams != null && requestParams.length() != 0) {
                    requestParams = requestParams + "&Key=" + URLEncoder.encode(AppSettings.getInstance(context).getKey2018(), "utf-8");
                } else {
                    requestParams = "Key=" + URLEncoder.encode(AppSettings.getInstance(context).getKey2018(), "utf-8");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        } else {
            if (requestParams != null && requestParams.length() != 0) {
                requestParams = requestParams + "&Key=" + apiKey;
            } else {
                requestParams = "Key=" + apiKey;
            }
        }
        Iterator entries = requestParam.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry entry = (Map.Entry) entries.next();
            try {
                if (requestParams != null && requestParams.length() != 0) {
                    requestParams = requestParams + "&" + entry.getKey() + "=" + URLEncoder.encode(entry.getValue().toString(), "utf-8");
                } else {
                    requestParams = entry.getKey() + "=" + URLEncoder.encode(entry.getValue().toString(), "utf-8");
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }


        // Unless an earlier requestWithCallback on this instance set successHandler, listeners are
        // called directly on this worker thread, so they must not touch views.
        this.workerThread = new Thread(this.requestRunnable);
        this.workerThread.start();
    }
}
