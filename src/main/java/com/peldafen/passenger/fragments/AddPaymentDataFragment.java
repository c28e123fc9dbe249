/*
 * Lists the ways the current user can add a payment method, then starts the chosen setup flow.
 * onActivityCreated fetches the payment methods once, drops any whose library is "simple-payment",
 * and keeps the rest in methods. setButtons then reveals the container that matches each method's
 * label and library and wires its click. Most clicks open a DialogAddPayment whose continue button
 * swaps in a form fragment. The PayPal paths either save a PaymentData record first or run a
 * Braintree token, setup and nonce exchange, and "sign2pay" opens PaymentWebviewActivity.
 * onCreateView must run before the others, since they use the views it binds.
 */
package com.peldafen.passenger.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.braintreepayments.api.Braintree;
import com.braintreepayments.api.models.PayPalAccount;
import com.galdano.android.loopback.callbacks.ListCallback;
import com.galdano.android.loopback.callbacks.ObjectCallback;
import com.galdano.android.loopback.callbacks.VoidCallback;
import com.galdano.android.remoting.adapters.RestAdapter;
import com.peldafen.passenger.MainActivity;
import com.peldafen.passenger.PaymentWebviewActivity;
import com.peldafen.passenger.R;
import com.peldafen.passenger.base.Application;
import com.peldafen.passenger.base.BackgroundExecutor;
import com.peldafen.passenger.base.BaseFragment;
import com.peldafen.passenger.data.ToolbarMode;
import com.peldafen.passenger.data.managers.Backend;
import com.peldafen.passenger.data.models.APIError;
import com.peldafen.passenger.data.models.PaymentData;
import com.peldafen.passenger.data.models.PaymentMethod;
import com.peldafen.passenger.views.DialogAddPayment;
import com.peldafen.passenger.views.MenuToolbar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AddPaymentDataFragment extends BaseFragment {

    /**
     * Bound in onCreateView. setButtons only ever makes containers VISIBLE and never hides one, so
     * each container keeps whatever visibility the layout gives it unless a matching method shows
     * it.
     */
    private ViewGroup mRootView, mAdyenCreditCard, mBraintreeCreditCard, mOnAccount,
            mPaypalAdyen, mPaypalBraintree, mIdeal, mSign2Pay;
    private MenuToolbar mToolbar;
    /**
     * Holds only the most recently created dialog. The continue and callback lambdas read this
     * field rather than a captured local, so they dismiss whichever dialog is current when they
     * run.
     */
    DialogAddPayment mDialog;
    /**
     * Null until the first successful fetch. While the fragment instance survives a view rebuild,
     * onActivityCreated reuses it instead of fetching again.
     */
    private ArrayList<PaymentMethod> methods;
    /**
     * Set only after Braintree.setup reports success. onActivityResult needs it to finish a PayPal
     * result.
     */
    Braintree mBraintree;

    private TextView mAddAdyenCcText, mAddBraintreeCcText, mAddOnAccountText, mAddPaypalAdyenText,
            mAddPaypalBraintreeText, mAddIdealText, mAddSign2PayText;

    public static AddPaymentDataFragment getInstance(){

        return new AddPaymentDataFragment();
    }

    /**
     * Passed to startPayWithPayPal and matched in onActivityResult. It must differ from
     * Application.SIGN_2_PAY_SETUP because the PayPal branch is tested first.
     */
    public static final int PAYPAL_REQUEST_CODE = 8008;

    public AddPaymentDataFragment() {

    }

    /**
     * Runs on the main thread because it touches views and may be called from a fetch callback.
     * Each method is matched in a fixed order: label "creditcard", label "ideal", library
     * "on-account", label "paypal", then library "sign2pay", all ignoring case. For example, a
     * label of "PayPal" with library "Braintree" reaches mPaypalBraintree. A method whose label is
     * "creditcard" never reaches the on-account branch, whatever its library is. If two methods
     * map to the same container, the later setOnClickListener replaces the earlier one.
     */
    private void setButtons() {
        BackgroundExecutor.executeOnMainThread(() -> {
            for (final PaymentMethod method : methods) {
                // A "creditcard" method whose library is neither "adyen" nor "braintree" gets no
                // button.
                if ("creditcard".equalsIgnoreCase(method.getLabel())) {
                    if ("adyen".equalsIgnoreCase(method.getLibrary())) {
                        mAdyenCreditCard.setVisibility(View.VISIBLE);
                        // The lambda captures this iteration's method, so each container's click
                        // carries that method's own id and tag.
                        mAdyenCreditCard.setOnClickListener(view -> {
                            // Create creditcard dialog
                            mDialog = new DialogAddPayment(getActivity(), getString("creditcard"), false, v -> {
                                // Continue button clicked
                                Fragment fragment = CreditcardFormFragment.getInstance();
                                Bundle b = new Bundle();
                                // The credit card form receives both the method id and its tag
                                // under the bundle keys from resources.
                                b.putString(getString(R.string.bundle_paymentmethod_id), method.getId());
                                b.putString(getString(R.string.bundle_paymentmethod_tag), method.getTag());
                                fragment.setArguments(b);
                                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                // animlist must hold at least four entries, used in order as
                                // enter, exit, pop-enter and pop-exit animations; a shorter list
                                // makes get throw.
                                transaction.setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3));
                                transaction.replace(R.id.container, fragment);
                                // Adding the transaction to the back stack lets Back return to
                                // this chooser instead of leaving the screen.
                                transaction.addToBackStack(null);
                                transaction.commit();
                                mDialog.dismiss();
                            });
                            mDialog.show();
                        });
                    } else if ("braintree".equalsIgnoreCase(method.getLibrary())) {
                        mBraintreeCreditCard.setVisibility(View.VISIBLE);
                        mBraintreeCreditCard.setOnClickListener(view -> {
                            // Create creditcard dialog
                            mDialog = new DialogAddPayment(getActivity(), getString("creditcard"), false, v -> {
                                // Continue button clicked
                                Fragment fragment = CreditcardFormFragment.getInstance();
                                Bundle b = new Bundle();
                                b.putString(getString(R.string.bundle_paymentmethod_id), method.getId());
                                b.putString(getString(R.string.bundle_paymentmethod_tag), method.getTag());
                                fragment.setArguments(b);
                                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                transaction.setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3));
                                transaction.replace(R.id.container, fragment);
                                transaction.addToBackStack(null);
                                transaction.commit();
                                mDialog.dismiss();
                            });
                            mDialog.show();
                        });
                    }
                }
                else if ("ideal".equalsIgnoreCase(method.getLabel())) {
                    // An "ideal" method only shows a button when its library is "adyen".
                    if ("adyen".equalsIgnoreCase(method.getLibrary())) {
                        mIdeal.setVisibility(View.VISIBLE);
                        mIdeal.setOnClickListener(view -> {
                            // Create direct debit dialog
                            mDialog = new DialogAddPayment(getActivity(), getString("direct_debit"), false, v -> {
                                // Continue button clicked
                                Fragment fragment = IdealBankSelectFragment.getInstance();
                                Bundle b = new Bundle();
                                // Unlike the credit card path, the bank select fragment gets only
                                // the method id and no tag.
                                b.putString(getString(R.string.bundle_paymentmethod_id), method.getId());
                                fragment.setArguments(b);
                                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                transaction.setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3));
                                transaction.replace(R.id.container, fragment);
                                transaction.addToBackStack(null);
                                transaction.commit();
                                mDialog.dismiss();
                            });
                            mDialog.show();
                        });
                    }
                }
                else if ("on-account".equalsIgnoreCase(method.getLibrary())) {
                    mOnAccount.setVisibility(View.VISIBLE);
                    mOnAccount.setOnClickListener(view -> {
                        // Create on account dialog
                        mDialog = new DialogAddPayment(getActivity(), getString("on_account"), false, v -> {
                            // Continue button clicked
                            Fragment fragment = OnAccountRequestFragment.getInstance();
                            Bundle b = new Bundle();
                            b.putString(getString(R.string.bundle_paymentmethod_id), method.getId());
                            fragment.setArguments(b);
                            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                            transaction.setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3));
                            transaction.replace(R.id.container, fragment);
                            transaction.addToBackStack(null);
                            transaction.commit();
                            mDialog.dismiss();
                        });
                        mDialog.show();
                    });
                }
                else if ("paypal".equalsIgnoreCase(method.getLabel())) {
                    if ("adyen".equalsIgnoreCase(method.getLibrary())) {
                        mPaypalAdyen.setVisibility(View.VISIBLE);
                        mPaypalAdyen.setOnClickListener(view -> {
                            // Builds an empty PaymentData from an empty attribute map, fills in
                            // the method and current user ids, and saves it before any screen
                            // opens. PaypalSetupFragment then receives the saved record's id
                            // rather than the method id.
                            PaymentData paymentData = Backend.getDefault().getPaymentManager().getPaymentDataRepository().createObject(new HashMap<>());
                            paymentData.setPaymentMethodId(method.getId());
                            paymentData.setUserId(Backend.getDefault().getUserManager().getCurrentUserId());
                            paymentData.save(new VoidCallback() {
                                @Override
                                public void onError(Throwable t) {
                                    // No dialog is opened on this path, so a failed save only
                                    // reports the error and stays on this screen.
                                    showError(t);
                                }

                                @Override
                                public void onSuccess() {
                                    Fragment fragment = PaypalSetupFragment.getInstance();
                                    Bundle b = new Bundle();
                                    b.putString(getString(R.string.bundle_paymentdata_id), paymentData.getId());
                                    fragment.setArguments(b);
                                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                                    transaction.setCustomAnimations(animlist.get(0), animlist.get(1), animlist.get(2), animlist.get(3));
                                    transaction.replace(R.id.container, fragment);
                                    transaction.addToBackStack(null);
                                    transaction.commit();
                                }
                            });
                        });
                    } else if ("braintree".equalsIgnoreCase(method.getLibrary())) {
                        mPaypalBraintree.setVisibility(View.VISIBLE);
                        mPaypalBraintree.setOnClickListener(view -> {
                            // A DialogAddPayment with no title, no listener and the flag set to
                            // true is shown while the token is fetched. It is dismissed on a token
                            // error or when Braintree setup completes.
                            mDialog = new DialogAddPayment(getActivity(), null, true, null);
                            mDialog.show();
                            // The token is requested with the method's tag.
                            Backend.getDefault().getPaymentManager().getPaymentMethodRepository().getBraintreeToken(method.getTag(), new ObjectCallback() {
                                        @Override
                                        public void onError(Throwable t) {
                                            mDialog.dismiss();
                                            showError(t);
                                        }

                                        @Override
                                        public void onSuccess(Object clientToken) {
                                            // Only a String token starts Braintree setup.
                                            if (clientToken instanceof String) {
                                                Braintree.setup(getActivity(), (String) clientToken, (success, braintree, errorMessage, error) -> {
                                                    mDialog.dismiss();
                                                    if (success) {
                                                        // Kept in the field so onActivityResult can hand the
                                                        // PayPal result back to this instance.
                                                        mBraintree = braintree;
                                                        // Fires when Braintree produces a payment method
                                                        // nonce. Only PayPalAccount nonces are posted,
                                                        // together with the account email under
                                                        // "paypalEmail" and the method tag.
                                                        mBraintree.addListener((Braintree.PaymentMethodCreatedListener) paymentMethodNonce -> {
                                                            if (paymentMethodNonce instanceof PayPalAccount) {
                                                                showLoader("loading");
                                                                HashMap<String, Object> attributes = new HashMap<>();
                                                                attributes.put("paypalEmail", ((PayPalAccount) paymentMethodNonce).getEmail());
                                                                Backend.getDefault().getPaymentManager().getPaymentMethodRepository().postNonce(method.getTag(), null, attributes, paymentMethodNonce.getNonce(), new ObjectCallback<PaymentData>() {
                                                                    @Override
                                                                    public void onSuccess(PaymentData paymentData) {
                                                                        hideLoader("loading");
                                                                        // A successful post with a null body only hides the
                                                                        // loader; a non-null record is added to
                                                                        // Application's payment data.
                                                                        if (paymentData != null) {
                                                                            Application.addPaymentData(paymentData);
                                                                        }
                                                                    }

                                                                    @Override
                                                                    public void onError(Throwable e) {
                                                                        hideLoader("loading");
                                                                        showError(e);
                                                                    }
                                                                });
                                                            }
                                                        });
                                                        // Launches the PayPal flow. Its result returns
                                                        // through onActivityResult under
                                                        // PAYPAL_REQUEST_CODE, which leads to the nonce
                                                        // listener above.
                                                        mBraintree.startPayWithPayPal(getActivity(), PAYPAL_REQUEST_CODE);
                                                    }
                                                });
                                            }
                                        }
                                    }
                            );
                        });
                    }
                } else if ("sign2pay".equalsIgnoreCase(method.getLibrary())) {
                    mSign2Pay.setVisibility(View.VISIBLE);
                    mSign2Pay.setOnClickListener(v -> {
                        Intent intent = new Intent(getActivity(), PaymentWebviewActivity.class);
                        intent.putExtra("action", "setup");
                        intent.putExtra("paymentMethod", "sign2pay");
                        startActivityForResult(intent, Application.SIGN_2_PAY_SETUP);
                    });
                }
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mToolbar.setMode(ToolbarMode.BACK);
        mToolbar.setLogo(R.drawable.back_arrow);
        mToolbar.setTitle(getString("title_add_payment"));

        // Fetches only on the first creation; later calls rebuild the buttons from the cached
        // list.
        if (methods == null) {
            // Get all methods
            showLoader("loader");
            Application.getPaymentMethods(new ListCallback<PaymentMethod>() {
                @Override
                public void onError(Throwable t) {
                    // APIError and unrecognised errors both show the throwable's message, while an
                    // UnauthorizedException shows fixed text. In every branch the loader is hidden
                    // after the dialog is shown.
                    if (t instanceof APIError) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.setMessage(t.getMessage());
                        builder.show();
                    } else if (t instanceof RestAdapter.UnauthorizedException) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.setMessage("Geen toegang!");
                        builder.show();
                    } else {
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setPositiveButton(android.R.string.ok, null);
                        builder.setMessage(t.getMessage());
                        builder.show();
                    }
                    hideLoader("loader");
                }

                @Override
                public void onSuccess(List<PaymentMethod> objects) {
                    // A fresh list replaces any previous one before filtering.
                    methods = new ArrayList<>();

                    // Clean methods
                    for (PaymentMethod method : objects) {
                        // This check is case-sensitive, unlike the equalsIgnoreCase tests in
                        // setButtons, so a library value of "Simple-Payment" would be kept.
                        if ("simple-payment".equals(method.getLibrary())) {
                            continue;
                        }
                        methods.add(method);
                    }

                    // Set the buttons
                    setButtons();

                    hideLoader("loader");
                }
            }, true, false);
        } else {
            // Set the buttons if they are already gathered
            setButtons();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A PayPal result is forwarded to Braintree only on RESULT_OK; a cancel or any other code
        // is ignored.
        if (requestCode == PAYPAL_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                mBraintree.finishPayWithPayPal(getActivity(), resultCode, data);
            }
        } else if (requestCode == Application.SIGN_2_PAY_SETUP) {
            if (getActivity() instanceof MainActivity) {
                // Inside MainActivity, this pops every back stack entry from id 0 inclusive, which
                // empties the stack. In other activities it pops a single entry.
                getActivity().getSupportFragmentManager().popBackStack(0, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            } else {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, because the fragment manager attaches the
        // returned view.
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_add_paymentdata, container, false);

        mAdyenCreditCard = (ViewGroup) mRootView.findViewById(R.id.creditcard_container_adyen);
        mBraintreeCreditCard = (ViewGroup) mRootView.findViewById(R.id.creditcard_container_braintree);
        mOnAccount = (ViewGroup) mRootView.findViewById(R.id.on_account_container);
        mPaypalAdyen = (ViewGroup) mRootView.findViewById(R.id.paypal_adyen_container);
        mPaypalBraintree = (ViewGroup) mRootView.findViewById(R.id.paypal_braintree_container);
        mIdeal = (ViewGroup) mRootView.findViewById(R.id.ideal_container);
        mSign2Pay = (ViewGroup) mRootView.findViewById(R.id.sign2pay_container);
        // The toolbar is only bound here; onActivityCreated sets its mode, logo and title.
        mToolbar = (MenuToolbar) mRootView.findViewById(R.id.menu_toolbar);

        // Labels are set on every container, including those that stay hidden.
        mAddAdyenCcText = (TextView) mRootView.findViewById(R.id.add_cc_adyen_text);
        mAddAdyenCcText.setText(getString(R.string.creditcard));

        mAddBraintreeCcText = (TextView) mRootView.findViewById(R.id.add_cc_braintree_text);
        mAddBraintreeCcText.setText(getString(R.string.creditcard));

        mAddOnAccountText = (TextView) mRootView.findViewById(R.id.add_on_account_text);
        mAddOnAccountText.setText(getString("rekening"));

        mAddPaypalAdyenText = (TextView) mRootView.findViewById(R.id.add_paypal_adyen_text);
        mAddPaypalAdyenText.setText(getString(R.string.paypal));

        mAddPaypalBraintreeText = (TextView) mRootView.findViewById(R.id.add_paypal_braintree_text);
        mAddPaypalBraintreeText.setText(getString(R.string.paypal));

        mAddIdealText = (TextView) mRootView.findViewById(R.id.add_ideal_text);
        mAddIdealText.setText(getString(R.string.ideal));

        mAddSign2PayText = (TextView) mRootView.findViewById(R.id.add_sign2pay_text);
        mAddSign2PayText.setText(getString(R.string.sign2pay));

        return mRootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
