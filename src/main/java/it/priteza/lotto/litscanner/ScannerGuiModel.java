/*
 * Holds what the scanner screens display and the action messages reported back to JavaScript when
 * each control is used. It is Serializable because LitScannerPlugin passes it to the activities as
 * an intent extra and keeps it in its saved instance state. Fields are public and also have
 * getters and setters. ScannerGuiModelHelper replaces the Italian text initialisers with string
 * resources and applies JSON options through the setters. footerBannerLinkImage has no getter and
 * is read directly by the fallback activity.
 */
package it.priteza.lotto.litscanner;

import java.io.Serializable;

/**
 * With no serialVersionUID declared, Java derives one from the class's members, so changing them
 * changes the ID that a saved model must match to be read back.
 */
public class ScannerGuiModel implements Serializable  {

    //
    // Costanti default
    //
    public String headerTitle = "Verifica vincite";
    public String headerDescr = "Inquadra il codice presente sul biglietto o sullo scontrino per verificare se hai vinto.";
    /**
     * Reported for back navigation, which returns result RESULT_CANCELED.
     */
    public String headerActionMessage = "BACK_ACTION";
    public String headerInfo = "Suggerimento: assicurarsi che lo scontrino sia ben illuminato ed evita i riflessi.";
    public String fallbackTitle =  "Accesso alla fotocamera disabilitato.";
    public String fallbackDescr = "Abilita l\u2019uso della fotocamera dalle impostazioni del dispositivo.";
    public String buttonLeftTitle = "Come funziona";
    /**
     * Reported for the left button, result code 1; buttonRightActionMessage works the same way for
     * code 2.
     */
    public String buttonLeftActionMessage = "HOWITWORKS_ACTION";
    public String buttonRightTitle = "Digita il codice";
    public String buttonRightActionMessage = "ENTERCODE_ACTION";
    /**
     * Reported with the scanned code as the second element of the callback array.
     */
    public String scanResultActionMessage = "SCANRESULT_ACTION";
    /**
     * Used as a download source only when URLUtil accepts it as a URL.
     */
    public String footerBannerLinkImage = "xxxxxxx-??????";
    /**
     * Reported when the banner is tapped, result code 3.
     */
    public String footerBannerActionMessage = "FOOTERBANNER_ACTION";

    //Basic getters
    public String getButtonLeftActionMessage() {
        return buttonLeftActionMessage;
    }

    public String getButtonLeftTitle() {
        return buttonLeftTitle;
    }

    public String getButtonRightActionMessage() {
        return buttonRightActionMessage;
    }

    public String getButtonRightTitle() {
        return buttonRightTitle;
    }

    public String getFallbackDescr() {
        return fallbackDescr;
    }

    public String getFallbackTitle() {
        return fallbackTitle;
    }

    public String getFooterBannerActionMessage() {
        return footerBannerActionMessage;
    }

    public String getHeaderActionMessage() {
        return headerActionMessage;
    }

    public String getHeaderDescr() {
        return headerDescr;
    }

    public String getHeaderInfo() {
        return headerInfo;
    }

    public String getHeaderTitle() {
        return headerTitle;
    }

    public String getScanResultActionMessage() {
        return scanResultActionMessage;
    }


    //Basic setters
    public void setButtonLeftActionMessage(String buttonLeftActionMessage) {
        // ScannerGuiModelHelper applies JSON options through these setters and never passes them
        // null.
        this.buttonLeftActionMessage = buttonLeftActionMessage;
    }

    public void setButtonLeftTitle(String buttonLeftTitle) {
        this.buttonLeftTitle = buttonLeftTitle;
    }

    public void setButtonRightActionMessage(String buttonRightActionMessage) {
        this.buttonRightActionMessage = buttonRightActionMessage;
    }

    public void setButtonRightTitle(String buttonRightTitle) {
        this.buttonRightTitle = buttonRightTitle;
    }

    public void setFallbackDescr(String fallbackDescr) {
        this.fallbackDescr = fallbackDescr;
    }

    public void setFallbackTitle(String fallbackTitle) {
        this.fallbackTitle = fallbackTitle;
    }

    public void setFooterBannerActionMessage(String footerBannerActionMessage) {
        this.footerBannerActionMessage = footerBannerActionMessage;
    }

    public void setFooterBannerLinkImage(String footerBannerLinkImage) {
        this.footerBannerLinkImage = footerBannerLinkImage;
    }

    public void setHeaderActionMessage(String headerActionMessage) {
        this.headerActionMessage = headerActionMessage;
    }

    public void setHeaderDescr(String headerDescr) {
        this.headerDescr = headerDescr;
    }

    public void setHeaderInfo(String headerInfo) {
        this.headerInfo = headerInfo;
    }

    public void setHeaderTitle(String headerTitle) {
        this.headerTitle = headerTitle;
    }

    public void setScanResultActionMessage(String scanResultActionMessage) {
        this.scanResultActionMessage = scanResultActionMessage;
    }
}
