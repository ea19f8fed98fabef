/*
 * Runs the flow for reporting a card from a fragment. It loads the report reasons (kept in a
 * static field after the first successful fetch), shows them in a single-choice dialog, then shows
 * either a confirm dialog or, for the "other" reason, a text input dialog, and finally sends a
 * ReportCardRequest. The fragment is held weakly, and each step reads it again and stops silently
 * if it is gone. While the reasons load, a loading indicator is shown that the user can cancel; a
 * cancelled fetch still fills the cache but opens no dialog. A successful report sets the cached
 * card's reported flag.
 */
package com.lanretra.application.card.report;

import android.app.Dialog;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.squareup.otto.Subscribe;
import com.lanretra.android.R;
import com.lanretra.application.common.LanretraFragment;
import com.lanretra.application.common.dialog.MultiLineInputDialogFragment;
import com.lanretra.application.common.dialog.SingleChoiceDialogFragment;
import com.lanretra.application.common.dialog.TwoButtonMessageDialogFragment;
import com.lanretra.application.common.dialog.LanretraDialogFragment;
import com.lanretra.application.common.network.LanretraErrorResponse;
import com.lanretra.application.data_provider.LanretraInstanceData;
import com.lanretra.application.data_provider.LanretraProvider;
import com.lanretra.application.events.activity_events.HideLoadingEvent;
import com.lanretra.application.events.activity_events.LoadingCanceledEvent;
import com.lanretra.application.events.activity_events.ShowLoadingEvent;
import com.lanretra.application.json.CardJson;
import com.lanretra.application.json.ReportReasonJson;
import com.lanretra.application.json.ReportedCardJson;
import com.lanretra.application.service.LanretraService;
import com.lanretra.custom_view.LanretraToast;
import com.lanretra.framework.LanretraEventBus;
import com.lanretra.framework.network.APIResponseHandler;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ReportCardHelper {

    /**
     * Sent as post_id in the report.
     */
    private int mCardId;

    /**
     * Read once from the fragment's activity when the helper is built and sent as user_id.
     */
    private int mUserId;

    /**
     * A weak reference, so pending requests and dialog listeners do not keep a destroyed fragment
     * alive; every use checks for null.
     */
    private WeakReference<LanretraFragment> mFragRef;

    /**
     * Shared by all helpers and never cleared here. Once set by a successful response, later
     * reports skip the network and the loading indicator. showReportDialog requires it to be
     * non-null.
     */
    private static ReportReasonJson[] sReportReasons;

    /**
     * The fragment must be attached, because its activity is used to look up the current user id.
     */
    private ReportCardHelper(final LanretraFragment fragment, final int cardId) {
        this.mFragRef = new WeakReference<LanretraFragment>(fragment);
        this.mCardId = cardId;
        this.mUserId = LanretraInstanceData.getCurrentUserID(fragment.getActivity());
    }

    /**
     * otherReason is null for every predefined reason and holds the typed text only for the
     * "other" reason.
     */
    private ReportedCardJson createReportCardJson(final String reason, final String otherReason) {
        final ReportedCardJson reportedCardJson = new ReportedCardJson();
        reportedCardJson.post_id = this.mCardId;
        reportedCardJson.user_id = this.mUserId;
        reportedCardJson.reason = reason;
        reportedCardJson.other_reason = otherReason;
        return reportedCardJson;
    }

    /**
     * The handler gives feedback by toast only, and only while its context is still available.
     */
    private ReportCardRequest createReportCardRequest(final Context context,
            final ReportedCardJson reportedCardJson) {
        return ReportCardRequest.newRequest(context, reportedCardJson, new APIResponseHandler<Object>(context) {
            @Override
            public void onErrorResponse(final VolleyError error) {
                super.onErrorResponse(error);
                final Context context = getContext();
                if (context != null) {
                    // Uses the server's error message when the body contains one, and otherwise
                    // falls back to the generic connection failure text.
                    final LanretraErrorResponse response = LanretraErrorResponse.parse(error.networkResponse);
                    String errorMessage = response.getMessage();
                    if (errorMessage == null) {
                        errorMessage = context.getString(R.string.fail_to_connect_a_server);
                    }
                    LanretraToast.show(context, errorMessage);
                }
            }

            @Override
            public void onResponse(Object response) {
                super.onResponse(response);
                final Context context = getContext();
                if (context != null) {
                    LanretraToast.show(context, context.getString(R.string.reported));
                }
                // Marks the cached card as reported so local views can show it. Nothing changes if
                // the card is not cached.
                final CardJson card = LanretraProvider.getCard(mCardId);
                if (card != null) {
                    card.reported = true;
                }
            }
        });
    }

    /**
     * Loads the reasons, from the cache or the network, and opens the reason dialog once they are
     * available.
     */
    private void report() {
        requestReasons(new APIResponseHandler<ReportReasonJson[]>() {
            @Override
            public void onResponse(final ReportReasonJson[] reasons) {
                super.onResponse(reasons);
                ReportCardHelper.this.showReportDialog();
            }
        });
    }

    /**
     * The public entry point. The helper is not stored anywhere; it stays alive only through the
     * callbacks and listeners that refer to it.
     */
    public static void reportCard(final LanretraFragment fragment, final int cardId) {
        final ReportCardHelper reportCardHelper = new ReportCardHelper(fragment, cardId);
        reportCardHelper.report();
    }

    /**
     * If the fragment is gone, the function returns without calling the handler, so the flow just
     * ends.
     */
    private void requestReasons(final APIResponseHandler<ReportReasonJson[]> handler) {

        final LanretraFragment fragment = this.mFragRef.get();
        if (fragment == null) {
            return;
        }

        // With cached reasons the handler is called at once on the current thread, without a
        // request or loading indicator.
        if (sReportReasons != null) {
            handler.onResponse(sReportReasons);
            return;
        }

        final FragmentActivity activity = fragment.getActivity();
        LanretraService.getLanretraService().request(ReportReasonRequest.newRequest(activity, new APIResponseHandler<ReportReasonJson[]>(activity, handler) {

            // Set by a LoadingCanceledEvent while the request is pending. The response is still
            // cached, but the result is not passed on.
            private boolean mCanceled = false;

            // An Otto subscriber, registered in onReady and unregistered in both onResponse and
            // onErrorResponse, so it hears cancels only while the request is pending.
            @Subscribe
            public void onCancel(final LoadingCanceledEvent loadingCanceledEvent) {
                this.mCanceled = true;
            }

            @Override
            public void onErrorResponse(final VolleyError error) {
                // Unregisters before the cancel check, so the handler does not stay subscribed
                // even when the error is dropped.
                LanretraEventBus.getInstance().unregister(this);

                // 취소한 요청인 경우 후속 처리를 진행하지 않는다.
                if (this.mCanceled) {
                    return;
                }

                LanretraEventBus.getInstance().post(new HideLoadingEvent());
                super.onErrorResponse(error);
            }

            @Override
            public void onReady() {
                // Registers before posting ShowLoadingEvent, so a cancel raised by the loading UI
                // right after it appears is not missed.
                LanretraEventBus.getInstance().register(this);
                final Context context = getContext();
                if (context != null) {
                    LanretraEventBus.getInstance().post(new ShowLoadingEvent(context.getString(R.string.loading)));
                }
                super.onReady();
            }

            @Override
            public void onResponse(final ReportReasonJson[] responseList) {
                LanretraEventBus.getInstance().unregister(this);
                LanretraEventBus.getInstance().post(new HideLoadingEvent());

                // Caches the reasons before the cancel check, so a cancelled fetch still spares
                // the next report a network call.
                sReportReasons = responseList;

                // 취소한 요청인 경우 후속 처리를 진행하지 않는다.
                if (this.mCanceled) {
                    return;
                }

                super.onResponse(responseList);
            }
        }));
    }

    /**
     * The reason is a value from sReportReasons, not its display name.
     */
    private void showConfirmDialog(final String reason) {

        final LanretraFragment fragment = this.mFragRef.get();
        if (fragment == null) {
            return;
        }

        final TwoButtonMessageDialogFragment.Builder builder = new TwoButtonMessageDialogFragment.Builder();
        builder.title(fragment.getStringWithoutException(R.string.are_you_sure_you_want_to_report_this_card_));

        builder.negative(fragment.getStringWithoutException(R.string.cancel), new LanretraDialogFragment.OnClickListener() {
            @Override
            public void onClick(final LanretraDialogFragment dialogFragment) {
                dialogFragment.dismiss();
            }
        }).positive(fragment.getStringWithoutException(R.string.report), new LanretraDialogFragment.OnClickListener() {
            @Override
            public void onClick(final LanretraDialogFragment dialogFragment) {
                dialogFragment.dismiss();

                // Reads the fragment again at click time, because the dialog can outlive the
                // fragment that opened it.
                final LanretraFragment fragment = ReportCardHelper.this.mFragRef.get();
                if (fragment == null) {
                    return;
                }

                // Sends the chosen reason with a null other_reason.
                fragment.getLanretraService().request(createReportCardRequest(fragment.getActivity(), createReportCardJson(reason, null)));
            }
        });
        builder.build().show(fragment.getChildFragmentManager(), "report card confirm");
    }

    /**
     * Used only for the reason whose value is "other"; the typed text goes into other_reason.
     */
    private void showOtherDialog(final String reason) {

        final LanretraFragment fragment = this.mFragRef.get();
        if (fragment == null) {
            return;
        }

        final MultiLineInputDialogFragment.Builder builder = new MultiLineInputDialogFragment.Builder();
        builder.title(fragment.getStringWithoutException(R.string.other_reason)).bottomHrVisible(false);
        builder.inputHint(fragment.getStringWithoutException(R.string.please_tell_us_the_reason_why_you_want_to_report_this_card)).positive(fragment.getStringWithoutException(R.string.report), new LanretraDialogFragment.OnClickListener() {
            @Override
            public void onClick(final LanretraDialogFragment dialogFragment) {
                final LanretraFragment fragment2 = ReportCardHelper.this.mFragRef.get();
                if (fragment2 == null || !(dialogFragment instanceof MultiLineInputDialogFragment)) {
                    return;
                }
                final MultiLineInputDialogFragment inputDialog = (MultiLineInputDialogFragment) dialogFragment;
                final String otherReason = inputDialog.getInputString();

                // Empty input shows a toast and leaves the dialog open. The dialog is dismissed
                // only after valid text is entered.
                if (TextUtils.isEmpty(otherReason)) {
                    LanretraToast.show(fragment2.getActivity(), fragment2.getStringWithoutException(R.string.please_enter_a_reason));
                    return;
                }

                dialogFragment.dismiss();
                fragment2.getLanretraService().request(createReportCardRequest(fragment2.getActivity(), createReportCardJson(reason, otherReason)));
            }
        }).negative(fragment.getStringWithoutException(R.string.cancel), new LanretraDialogFragment.OnClickListener() {
            @Override
            public void onClick(final LanretraDialogFragment dialogFragment) {
                dialogFragment.dismiss();
            }
        });
        builder.build().show(fragment.getChildFragmentManager(), "report card other");
    }

    /**
     * Must run after requestReasons has filled sReportReasons; otherwise it throws
     * IllegalStateException.
     */
    private void showReportDialog() {

        if (sReportReasons == null) {
            throw new IllegalStateException("call requestReasons() method first");
        }

        final LanretraFragment fragment = this.mFragRef.get();
        if (fragment == null) {
            return;
        }

        // create string array from sReportReason
        final List<String> displayNames = new ArrayList<String>(sReportReasons.length);
        // The names keep the order of sReportReasons, so the selected index maps back to the same
        // entry.
        for (final ReportReasonJson item : sReportReasons) {
            displayNames.add(item.display_name);
        }

        final SingleChoiceDialogFragment dialogFragment =
                SingleChoiceDialogFragment.newInstance(fragment.getStringWithoutException(R.string.report_this_card_dialog), displayNames.toArray(new String[displayNames.size()]), new SingleChoiceDialogFragment.OnItemSelectListener() {
                    @Override
                    public void onItemSelected(final Dialog dialog, final int which) {
                        dialog.dismiss();

                        final LanretraFragment fragment = ReportCardHelper.this.mFragRef.get();
                        if (fragment == null) {
                            return;
                        }

                        // The index selects the reason's value. For example, choosing the third
                        // row reads sReportReasons[2].value. A value equal to "other", ignoring
                        // case, leads to the text dialog, and any other value leads to the confirm
                        // dialog.
                        final String reason = ReportCardHelper.sReportReasons[which].value;
                        if ("other".equalsIgnoreCase(reason)) {
                            ReportCardHelper.this.showOtherDialog(reason);
                        } else {
                            ReportCardHelper.this.showConfirmDialog(reason);
                        }
                    }
                });
        // The tag identifies this dialog in the fragment's child FragmentManager.
        dialogFragment.show(fragment.getChildFragmentManager(), "report card");
    }

}
