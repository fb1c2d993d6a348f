/*
 * Holds per-user app facts for the report: a token count, two feature flags and the list of
 * registered accounts, each under a Gson key. Wrapper types let any value be null, and Gson by
 * default omits null fields from its output. The constructor and setter keep the caller's list
 * itself rather than a copy, so later changes to that list show up in the report.
 */
package br.com.elnoza.tracking.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class UserAppInfo implements Serializable{

    @SerializedName("RegisteredTokens")
    private Integer registeredTokens;
    @SerializedName("UseVideoCall")
    private Boolean useVideoCall;
    @SerializedName("UseDepositCheck")
    private Boolean useDepositCheck;
    /**
     * Each entry's agency and account are also what the push service sends, one request per
     * account.
     */
    @SerializedName("RegisteredAccounts")
    private List<AccountInfo> registeredAccounts;

    public UserAppInfo(Integer registeredTokens, Boolean useVideoCall, Boolean useDepositCheck, List<AccountInfo> registeredAccounts) {
        this.registeredTokens = registeredTokens;
        this.useVideoCall = useVideoCall;
        this.useDepositCheck = useDepositCheck;
        this.registeredAccounts = registeredAccounts;
    }

    public Integer getRegisteredTokens() {
        return registeredTokens;
    }

    public void setRegisteredTokens(Integer registeredTokens) {
        this.registeredTokens = registeredTokens;
    }

    public Boolean getUseVideoCall() {
        return useVideoCall;
    }

    public void setUseVideoCall(Boolean useVideoCall) {
        this.useVideoCall = useVideoCall;
    }

    public Boolean getUseDepositCheck() {
        return useDepositCheck;
    }

    public void setUseDepositCheck(Boolean useDepositCheck) {
        this.useDepositCheck = useDepositCheck;
    }

    public List<AccountInfo> getRegisteredAccounts() {
        return registeredAccounts;
    }

    public void setRegisteredAccounts(List<AccountInfo> registeredAccounts) {
        this.registeredAccounts = registeredAccounts;
    }
}
