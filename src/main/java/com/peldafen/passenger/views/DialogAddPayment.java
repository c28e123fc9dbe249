/*
 * Shows a full-screen translucent dialog that either asks the user to confirm a payment method or,
 * in PayPal mode, only shows a loading message. The four-argument constructor supplies the method
 * name, the mode and the listener for the yes button. onCreate picks the layout, fills the texts
 * from Application.getString keys and, for non-PayPal methods, reads the stored company to name it
 * in the direct debit message. The no button and taps on the root view dismiss the dialog.
 */
package com.peldafen.passenger.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.models.Company;

import org.json.JSONObject;
import org.json.JSONTokener;

public class DialogAddPayment extends Dialog {

    private Application mApplication;
    private View.OnClickListener mClickListener;
    private TextView mMessage;
    private TextView mTitle;
    private Button mNo;
    private Button mYes;
    private ViewGroup mRootView;
    private String mPaymentMethod;
    private String mCompanyName;
    /**
     * Decides both the layout and the click wiring in onCreate; only the four-argument constructor
     * sets it, and the others leave it false.
     */
    private boolean isPaypal;

    public DialogAddPayment(Context context) {
        super(context);
    }

    public DialogAddPayment(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected DialogAddPayment(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public DialogAddPayment(Context context, String paymentMethod , boolean isPaypal, View.OnClickListener listener) {
        super(context);
        this.mPaymentMethod = paymentMethod;
        this.isPaypal = isPaypal;
        this.mClickListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mApplication = Application.getSharedInstance();
        if (!isPaypal) {
            setContentView(R.layout.dialog_payment_info_text);

            mRootView = (ViewGroup) findViewById(R.id.rootview);
            mTitle = (TextView) findViewById(R.id.title);
            // These texts are defaults; the method checks below overwrite them when mPaymentMethod
            // matches one of the three known names.
            mTitle.setText(mApplication.getString("on_account_dialog_titel"));
            mMessage = (TextView) findViewById(R.id.message);
            mMessage.setText(mApplication.getString("direct_debit_dialog_message"));
            mNo = (Button) findViewById(R.id.no);
            mNo.setText(mApplication.getString("no"));
            mYes = (Button) findViewById(R.id.yes);
            mYes.setText(mApplication.getString("yes"));

            // If the stored company is missing or fails to parse, mCompanyName stays null and is
            // passed to String.format as is.
            String companyJSON = Application.getPrefString(R.string.shared_pref_company, "");
            if (!TextUtils.isEmpty(companyJSON)) {

                try {
                    Company company = BeanUtil.objectFromMap(JsonUtil.fromJson((JSONObject) new JSONTokener(companyJSON).nextValue()), Company.class);
                    mCompanyName = company.getName();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Needs mPaymentMethod to be set, which only the four-argument constructor does; it is
            // compared against localized strings, and a value that matches none of them keeps the
            // defaults set above.
            if (mPaymentMethod.equals(mApplication.getString("on_account"))) {
                mTitle.setText(mApplication.getString("on_account_dialog_titel"));
                mMessage.setText(mApplication.getString("on_account_dialog_message"));
            } else if (mPaymentMethod.equals(mApplication.getString("creditcard"))) {
                mTitle.setText(mApplication.getString("cerditcard_dialog_titel"));
                mMessage.setText(mApplication.getString("creditcard_dialog_message"));
            } else if (mPaymentMethod.equals(mApplication.getString("direct_debit"))) {
                mTitle.setText(mApplication.getString("direct_debit_dialog_titel"));
                // The company name fills both format arguments of the direct debit message.
                mMessage.setText(String.format(mApplication.getString("direct_debit_dialog_message"), mCompanyName, mCompanyName));
            }
        } else {
            setContentView(R.layout.dialog_payment_info_img);
            mRootView = (ViewGroup) findViewById(R.id.rootview);
            mMessage = (TextView) findViewById(R.id.message);
            mMessage.setText(mApplication.getString("loading_paypal"));
        }

        Window window = getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The window fills the screen without the default dimming; the translucent color set as
        // the window background does the shading instead.
        window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        Drawable d = new ColorDrawable(ContextCompat.getColor(getContext(), R.color.black_translusent));
        window.setBackgroundDrawable(d);

        // In PayPal mode no button or root click is wired, so nothing in this class closes the
        // dialog.
        if (!isPaypal) {
            mRootView.setOnClickListener(v -> {
                dismiss();
            });

            mNo.setOnClickListener(v -> {
                dismiss();
            });

            // Yes runs the caller's listener, and the dialog is not dismissed here; any closing is
            // left to that listener.
            mYes.setOnClickListener(mClickListener);
        }
    }
}
