/*
 * Callback interface for data, network, authentication, version and user-search events; every
 * method has an empty default body, so an implementer overrides only the events it handles.
 */
package com.gallenex.mtap.utils

import com.gallenex.mymohid.mohiddataconnector.datamodel.MohidDataModel

interface IMohidController {

    fun OnUpdateDataMohid(data: MohidDataModel) {}
    fun OnNetworkErrorMohid(errorCode: Int, message: String?, tag: String) {}
    fun OnUpdateFailureMohid(err: String) {}

    fun OnSubscribeResultMohid(respType: String){}

    fun OnHearbeatResponseMohid(respType: String) {}
    fun OnAuthFailureMohid() {}
    fun OnLatestVersionChange(latestVersion: Int) {}
    fun OnUserSearchResultMohid(result: String){}
    fun installAPK(){}
    fun checkInstallPermissions(){}
}
