package com.gallenex.mymohid.mohiddataconnector.datamodel;

import android.content.Intent;

import org.json.JSONObject;

/**
 * Callback interface; every method has an empty default, so an implementer overrides only the
 * events it needs.
 */
public interface IMohidPlus {




    default void OnMohidUpdatePrograms (String updateProgResult) {};

    default void OnMohidUpdateDonorResponse (String responseStr) {};



    //This will get invoked when we get heartbeat response from our server.
    default void OnMohidHeartbeatResult (String heartbeatResult) {};


    /**
     * Handler for updated data from the server side.
     * @param updateDataModel : The data model, that may have user's customized categories
     * @param status : DATA_UPDATE_SUCCESS or a DATA_UPDATE_FAILURE_* code
     */
    default void OnMohidUpdataData(MohidDataModel updateDataModel, int status){};

    //This is to get the updated authentication information
    default void OnMohidAuthenticate(String key, CommunicationInfo cmInfo,
                             int result) {};

    default void OnMohidSubscriptionResult (String subscriptionResult) {};

    default void OnMohidTransactionResult (String transactionResult) {};

    /**
     * Reports a failed call with its status code, raw body and the name of the calling function,
     * so one handler can serve every request.
     */
    default void OnMohidNetworkConnectionError(int responseCode, String responseBody, String
            errorCallingFunctionName) {};

    default void OnMohidUpdateYearlySalat(String inputString) {};

    //Stripe related requests..
    default void OnMohidStripeConnectionTokenResponse (String connTokenResp) {};



    default void OnMohidUpdateFundRaiser (String updateFrResult) {};

    //called when the alarm goes off
    default void OnMohidAlarmTrigger (Intent alarmActivityIntent) {};

    @SuppressWarnings("unused")
    default void OnMohidRegIdStoreResult(String regIdStoreresult) {};

    /**
     * The flag says whether a newer version exists; the string is the address to download the
     * newer version from.
     */
    default void OnMohidVersionCheckResponse (boolean updateAvailable, String url) {};

    default void OnMohidInstallAPK () {};

    default void OnMohidStripeCustomerId (boolean customerIdResult, String customerId) {};

    default void OnMohidUserSearchResult (String  userSearchResult) {};

    default void OnGetAddressUkResult (JSONObject jObj) {};
}
