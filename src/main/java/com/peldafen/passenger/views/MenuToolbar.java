/*
 * A toolbar view with a left icon button, a title, a call button and a cancel button, partly
 * driven by ToolbarEvents from the EventBus. mMode decides what the left button posts: a
 * DrawerEvent, a back NavigationEvent or a CancelEvent. The call button dials the phone number of
 * the company stored as JSON in shared preferences, which setCallVisablility loads when it is
 * first needed. The toolbar subscribes to the bus after inflation and on attach, and it leaves the
 * bus on detach.
 */
package com.peldafen.passenger.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galdano.android.remoting.BeanUtil;
import com.galdano.android.remoting.JsonUtil;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.data.NavigationType;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.models.Company;
import com.peldafen.passenger.events.CancelEvent;
import com.peldafen.passenger.events.DrawerEvent;
import com.peldafen.passenger.events.NavigationEvent;
import com.peldafen.passenger.events.ToolbarEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Top Menu toolbar
 */
public class MenuToolbar extends LinearLayout {

    /**
     * Starts in HAMBURGER mode, so the left button opens the drawer until an event or setMode
     * changes the mode.
     */
    private ToolbarMode mMode = ToolbarMode.HAMBURGER;
    private ImageButton mHamburger;
    private ImageButton mCall;
    private ImageButton mCancel;
    private TextView mTitle;
    /**
     * Null until setCallVisablility parses a stored company; once it is set, later calls skip the
     * parsing.
     */
    private String mCompanyPhone;

    public MenuToolbar(Context context) {
        super(context);
    }

    public MenuToolbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MenuToolbar(Context context, AttributeSet attrs,  int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void clearLogo(){
        mHamburger.setVisibility(View.INVISIBLE);
    }

    public ToolbarMode getMode(){
        return mMode;
    }

    @Subscribe
    public void onEvent(ToolbarEvent event){
        // A non-zero icon id means an icon-and-mode update, and mVisable is ignored; zero means
        // the event only toggles the call button and leaves the mode as it is.
        if(event.mIconResId != 0){
            setLogo(event.mIconResId);
            mMode = event.mMode;
        } else {
            setCallVisablility(event.mVisable);
        }
    }

    /**
     * Registers again when the toolbar is attached anew, after a detach released it.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    /**
     * A detached toolbar no longer receives ToolbarEvents, so the bus does not keep it alive.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }

    /**
     * Finish the binding and set listeners to elements
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Registers as soon as the layout is inflated, before attachment, and onAttachedToWindow
        // then finds it registered and does not register again.
        EventBus.getDefault().register(this);

        mHamburger = (ImageButton) findViewById(R.id.toolbar_hamburger);
        mTitle = (TextView) findViewById(R.id.toolbar_title);
        mCall = (ImageButton) findViewById(R.id.toolbar_call);
        mCancel = (ImageButton) findViewById(R.id.toolbar_cancel);

        // A layout may lack any of these views, so listeners are set only on the buttons that were
        // found.
        if(mHamburger != null){
            mHamburger.setOnClickListener(view -> {
                switch (mMode){
                    case HAMBURGER:
                        EventBus.getDefault().post(new DrawerEvent(true));
                        break;
                    case BACK:
                        // Handled by NavigationManager's BACK case, the same way as a press of the
                        // cancel button.
                        EventBus.getDefault().post(new NavigationEvent(NavigationType.BACK));
                        break;
                    case CANCEL:
                        // After clearLogo the button is invisible, and this check then keeps a
                        // CANCEL-mode click from posting the event.
                        if(mHamburger.getVisibility() == View.VISIBLE) {
                            EventBus.getDefault().post(new CancelEvent());
                        }
                        break;
                }
            });
        }

        if(mCall != null){
            mCall.setOnClickListener(v -> {
                if(v.getVisibility() == View.VISIBLE){
                    // If no phone number was loaded, the URI becomes "tel:null".
                    String uri = "tel:" + mCompanyPhone;
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(uri));
                    // NEW_TASK is what Android requires when an activity is started from a context
                    // that is not an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Application.getSharedInstance().startActivity(intent);
                }
            });
        }

        if(mCancel != null){
            mCancel.setOnClickListener(v -> {
                EventBus.getDefault().post(new NavigationEvent(NavigationType.BACK));
            });
        }
    }

    /**
     * Set visibility of call icon
     * @param isCall true to show icon otherwise false to hide icon
     */
    public void setCallVisablility(boolean isCall){
        if(isCall){
            // Looked up again in case this runs before onFinishInflate has set mCall.
            if(mCall == null){
                mCall = (ImageButton) findViewById(R.id.toolbar_call);
            }

            if(mCall == null){
                return;
            }

            // The button is shown first and hidden again below when no number can be loaded; with
            // no stored company, for example, the call ends with the button INVISIBLE.
            mCall.setVisibility(VISIBLE);

            if(mCompanyPhone == null){
                String companyJSON = Application.getPrefString(R.string.shared_pref_company, "");
                if(!TextUtils.isEmpty(companyJSON)) {

                    try {
                        Company company = BeanUtil.objectFromMap(JsonUtil.fromJson((JSONObject) new JSONTokener(companyJSON).nextValue()), Company.class);
                        mCompanyPhone = company.getPhoneNumber();

                    } catch (Exception e) {
                        e.printStackTrace();
                        isCall = false;
                    }
                } else {
                    // no stored company, so there is no number to call
                    isCall = false;
                }
            }
        }

        if(!isCall && mCall != null) {
            mCall.setVisibility(INVISIBLE);
        }
    }

    /**
     * Show the cancel button and hide the call button
     */
    public void setCancel(){
        // Needs both views found in onFinishInflate; GONE, unlike INVISIBLE, also frees the call
        // button's space in the layout.
        mCall.setVisibility(GONE);
        mCancel.setVisibility(VISIBLE);
    }

    /**
     * Set logo or icon to the top menu
     * @param icon resource id of icon.
     */
    public void setLogo(int icon){
        if(mHamburger != null) {
            mHamburger.setImageResource(icon);
        }
    }

    public void setMode(ToolbarMode mode){
        mMode = mode;
    }

    /**
     * Set title to the top menu
     * @param title Title of the screen.
     */
    public void setTitle(String title){
        // Needs the title view found in onFinishInflate.
        mTitle.setText(title);
    }
}
