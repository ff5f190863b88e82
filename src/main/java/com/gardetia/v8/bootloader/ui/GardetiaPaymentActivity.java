/*
 * Shows a payment QR code for the order passed as the "order" intent extra and polls the order's
 * state until it is paid or the code expires. onCreate builds the QR managers and the reply
 * helper. initView then fills the price and item texts and starts a background thread that fetches
 * the QR bitmap and hands it to the UI thread. onResume starts the polling thread and onPause
 * stops it through isStopQueryThread, so polling runs only while the screen is in front. The back
 * key toggles an in-layout quit dialog, and a hand image marks its focused button.
 */
package com.gardetia.v8.bootloader.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardetia.v8.bootloader.R;
import com.gardetia.v8.bootloader.aliPay.AlipayQRManager;
import com.gardetia.v8.bootloader.gameController.helper.GardetiaPayReplyHelper;
import com.gardetia.v8.bootloader.wxPay.WXpayQRManager;
import com.gardetia.v8.gamesdk.data.GardetiaPaymentOrder;

import java.text.DecimalFormat;


public class GardetiaPaymentActivity extends Activity {
	private static final String TAG ="GardetiaPaymentActivity";
    private ImageView mQRcodeImage = null;
    private TextView mOrderPriceText = null;
    private TextView mOrderDescText = null;
    private TextView mOrderItemName = null;
    private TextView mPayInfoText = null;
    private ImageView mHandImg = null;
    private Bitmap mWxQRCodeBitmap = null;
    private Bitmap mAliQRCodeBitmap = null;

    private View mDialogView;
    private Button mDialogLeftBtn;
    private Button mDialogRightBtn;
    private int SCREEN_WIDTH = 0;
    private int SCREEN_HEIGHT = 0;

    private WXpayQRManager mWXpayQRManager;
    private AlipayQRManager mAlipayQRManager;
    private Thread queryThread = null;
    /**
     * Set false in onResume before a new polling thread starts and true in onPause. The loop
     * checks it once per pass, so a running query or sleep finishes before the thread stops.
     */
    private  boolean isStopQueryThread = false;


    private GardetiaPayReplyHelper payHelper = null;
    /**
     * Every 3 seconds it reads the order from the intent and asks WXpayQRManager.orderQuery for
     * its trade state. "SUCCESS", in any case, finishes the screen and reports the payment through
     * payHelper. Otherwise an expired code is replaced by the failure image and polling ends. A
     * null state is turned into an empty string so the comparison cannot throw.
     */
    private Runnable queryRunable = new Runnable() {
        @Override
        public void run() {
            while (!isStopQueryThread) {
                try {
                    GardetiaPaymentOrder order = (GardetiaPaymentOrder)getIntent().getSerializableExtra("order");
                    String trade_state = WXpayQRManager.orderQuery(order);
                    if(trade_state == null)
                        trade_state = "";

                    if (trade_state.equalsIgnoreCase("SUCCESS")) {

                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                finish();
                            }
                        });
                        // ReplyPayment runs on this polling thread, while finish is only queued to
                        // the UI thread.
                        payHelper.ReplyPayment(GardetiaPaymentActivity.this,order);
                        break;
                    }else {

                        if (mWXpayQRManager.IsExpire()) {

                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mQRcodeImage.setImageResource(R.drawable.pic_zhifushibai);
                                }
                            });
                            break;
                        }
                    }
                    // An interruption is only printed; the loop then checks the flag again and
                    // goes on.
                    Thread.sleep(3000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }};

    /**
     * Runs on the thread started by showPaymentQR. The bitmap is requested once and kept, then set
     * on the image view from the UI thread; with no order extra nothing is shown.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {

            final GardetiaPaymentOrder orderInfo = (GardetiaPaymentOrder)getIntent().getSerializableExtra("order");


            if(orderInfo ==null){
                return;
            }

            if(mWxQRCodeBitmap == null) {
                mWxQRCodeBitmap = StartRequestWxpay(orderInfo);
            }

             runOnUiThread(new Runnable() {
                 @Override
                 public void run() {
                     mQRcodeImage.setImageBitmap(mWxQRCodeBitmap);
                 }
             });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jiajiapayment);

        mAlipayQRManager = new AlipayQRManager(this);
        mWXpayQRManager = new WXpayQRManager(this);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        SCREEN_WIDTH = dm.widthPixels;
        SCREEN_HEIGHT = dm.heightPixels;

        payHelper = new GardetiaPayReplyHelper();

        initView();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key is consumed: a visible dialog is hidden, otherwise the quit dialog is
        // shown, so back never closes the activity directly.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if(mDialogView != null && mDialogView.getVisibility() == View.VISIBLE)
            {
                mDialogView.setVisibility(View.INVISIBLE);
            }
            else
            {
                showBackDialog(getResources().getString(R.string.prompt),
                        getResources().getString(R.string.askQuit),
                        getResources().getString(R.string.quit),
                        getResources().getString(R.string.continuePay));
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    private void initView() {

        mQRcodeImage = (ImageView) findViewById(R.id.qrcodeImg);
        mOrderPriceText = (TextView) findViewById(R.id.payment_price);
        mOrderDescText  = (TextView) findViewById(R.id.payment_itemDesc);
        mOrderItemName = (TextView) findViewById(R.id.payment_itemName);
        mPayInfoText = (TextView) findViewById(R.id.payInfoText);

        // The dialog is a full-screen overlay added on top of the content view and kept invisible
        // until showBackDialog shows it.
        mDialogView = LayoutInflater.from(this).inflate(R.layout.dialog_ask, null, false);
        mHandImg = (ImageView)mDialogView.findViewById(R.id.handImg);
        mHandImg.setVisibility(View.INVISIBLE);
        DisplayMetrics dm = getResources().getDisplayMetrics();

        int width = dm.widthPixels;
        int height = dm.heightPixels;
        FrameLayout.LayoutParams dialogViewParams = new FrameLayout.LayoutParams(width, height);
        Log.e(TAG, "ShowDialog " + mDialogView + ", " + width + " " + height);
        dialogViewParams.gravity = Gravity.CENTER;
        addContentView(mDialogView, dialogViewParams);
        mDialogView.setVisibility(View.INVISIBLE);

        mDialogLeftBtn = (Button) mDialogView.findViewById(R.id.dialogbtnleft);
        if(mDialogLeftBtn != null) {
            mDialogLeftBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    mDialogView.setVisibility(View.INVISIBLE);
                    finish();
                }
            });

            mDialogLeftBtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){
                        moveHandToBtn(v);
                    }
                }
            });
        }

        mDialogRightBtn = (Button) mDialogView.findViewById(R.id.dialogbtnright);
        if(mDialogRightBtn != null) {
            // moveHandToBtn makes the hand visible, but it stays hidden along with the invisible
            // dialog until the dialog is shown.
            moveHandToBtn(mDialogRightBtn);
            mDialogRightBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    mDialogView.setVisibility(View.INVISIBLE);
                }
            });

            mDialogRightBtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){
                        moveHandToBtn(v);
                    }
                }
            });
        }
        GardetiaPaymentOrder order = (GardetiaPaymentOrder)getIntent().getSerializableExtra("order");
        if(order != null) {
            DecimalFormat df = new DecimalFormat( "#0.00");
            // m_Price holds the amount in hundredths as a string: "1999" becomes 19.99 and "5"
            // becomes 0.05. A string that is not a number makes parseFloat throw.
            String price_yuan = df.format( Float.parseFloat(order.m_Price)/100f);

            mOrderDescText.setVisibility(View.INVISIBLE);
            mOrderPriceText.setText("¥ "+price_yuan);
            mOrderItemName.setText(order.m_ItemDescribe);
            // The formatted price is wrapped in an HTML line and rendered through Html.fromHtml.
            String info = "<p><font size=\"27dp\" color=\"#787878\">扫码支付 </font><font size=\"30dp\" color=\"#fe0000\">" +
                    price_yuan
                    + " </font> <font size=\"27dp\" color=\"#787878\"> 元</font> </p>";
            mPayInfoText.setText(Html.fromHtml(info));
        }
        showPaymentQR();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if(queryThread != null ){
            isStopQueryThread = true;
            queryThread = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Polling starts only when no thread is recorded; onPause clears the reference, so each
        // resume after a pause starts a fresh thread.
        if(queryThread== null){
            isStopQueryThread = false;
            queryThread = new Thread(queryRunable);
            queryThread.start();
        }
    }
    /**
     * Puts the hand image at three quarters of the button's width and height from its top-left
     * window position; a 200x80 button at (100, 300) puts the hand at (250, 360).
     */
    public void moveHandToBtn(View view) {
        if(view == null || mHandImg == null)
            return;

        mHandImg.setVisibility(View.VISIBLE);
        int[]location = new int[2];
        view.getLocationInWindow(location);
        int x = location[0];
        int y = location[1];

        Log.i(TAG, "moveHandToBtn x: "+x + " y: "+y);
        mHandImg.setX(x+view.getWidth()*3/4);
        mHandImg.setY(y+view.getHeight()*3/4);

    }

    /**
     * The QR request runs on a new thread, and the result reaches the image view through
     * runOnUiThread.
     */
    private void showPaymentQR() {

        new Thread(runnable).start();
    }

    private Bitmap StartRequestAlipay(GardetiaPaymentOrder orderInfo)
    {
        return mAlipayQRManager.StartGetUrlThread(orderInfo);
    }

    private Bitmap StartRequestWxpay(GardetiaPaymentOrder orderInfo)
    {
       return mWXpayQRManager.Start(orderInfo);
    }

    /**
     * Fills whichever dialog text views exist, shows the overlay and focuses the right button, so
     * continuing to pay is the default choice; any exception is only printed.
     */
    private void showBackDialog(String title, String info , String leftname, String rightname)
    {
        try{
            if(mDialogView != null)
            {
                TextView titleView = (TextView) mDialogView.findViewById(R.id.dialogtitle);
                TextView bodyView = (TextView) mDialogView.findViewById(R.id.dialogbody);
                TextView leftView = (TextView) mDialogView.findViewById(R.id.dialogbtnleft);
                TextView rightView = (TextView) mDialogView.findViewById(R.id.dialogbtnright);
                if(titleView != null)
                {
                    titleView.setText(title);
                }

                if(bodyView != null)
                {
                    bodyView.setText(info);
                }

                if(leftView != null)
                {
                    leftView.setText(leftname);
                }

                if(rightView != null)
                {
                    rightView.setText(rightname);
                }

                mDialogView.setVisibility(View.VISIBLE);
                if(mDialogRightBtn != null) {
                    mDialogRightBtn.requestFocus();
                    mDialogRightBtn.requestFocusFromTouch();
                    moveHandToBtn(mDialogRightBtn);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
