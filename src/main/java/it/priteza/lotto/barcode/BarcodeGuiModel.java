/*
 * Holds the texts and action-message tokens for a barcode scan screen: a header, a fallback for
 * when camera access is disabled, a left and a right button with hidden flags, the scan result and
 * a footer banner. Each field is public, starts with a built-in default and has a plain setter.
 * BarcodeGuiModelHelper builds an instance from string resources and then overwrites fields from
 * JSON. Being Serializable, an instance can be written out whole with its current field values.
 */
package it.priteza.lotto.barcode;

import java.io.Serializable;

public class BarcodeGuiModel implements Serializable
{
	/**
	 * Default header texts in Italian; createModel replaces the three texts with string resources,
	 * so these defaults only show when the model is constructed directly.
	 */
	public String  headerTitle         = "Verifica vincite";
	public String  headerDescr         = "Inquadra il codice presente sul biglietto o sullo scontrino per verificare se hai vinto.";
	public String  headerInfo         	= "Suggerimento: assicurarsi che lo scontrino sia ben illuminato ed evita i riflessi.";
	/**
	 * Action messages are tokens, not display text; the defaults match the values createModel sets
	 * again, and JSON actionMessage keys can replace them.
	 */
	public String  headerActionMessage = "BACK_ACTION";

	/**
	 * Texts for the screen shown when camera access is disabled, per the default wording; JSON
	 * keys noCamera.title and noCamera.description override them.
	 */
	public String  fallbackTitle       = "Accesso alla fotocamera disabilitato.";
	public String  fallbackDescr       = "Abilita l’uso della fotocamera dalle impostazioni del dispositivo.";

	public String  buttonLeftTitle         = "Come funziona";
	public String  buttonLeftActionMessage = "HOWITWORKS_ACTION";
	/**
	 * Defaults to false; JSON applied by the helper can set it to true but never back to false.
	 */
	public boolean buttonLeftHidden        = false;

	public String  buttonRightTitle         = "Digita il codice";
	public String  buttonRightActionMessage = "ENTERCODE_ACTION";
	public boolean buttonRightHidden        = false;
	
	public String  scanResultActionMessage = "SCANRESULT_ACTION";
	
	/**
	 * Footer banner image reference; createModel writes this same value and JSON key
	 * footerBanner.linkImage may replace it.
	 */
	public String  footerBannerLinkImage = "xxxxxxx-??????";
	public String  footerBannerActionMessage = "FOOTERBANNER_ACTION";
	
	public void setHeaderInfo(String headerInfo) {
		this.headerInfo = headerInfo;
	}
	
	public void setHeaderTitle(String headerTitle) {
		this.headerTitle = headerTitle;
	}

	public void setScanResultActionMessage(String scanResultActionMessage) {
		this.scanResultActionMessage = scanResultActionMessage;
	}

	public String getButtonLeftActionMessage()
	{
		return buttonLeftActionMessage;
	}

	public boolean getButtonLeftHidden()
	{
		return buttonLeftHidden;
	}

	public String getButtonLeftTitle()
	{
		return buttonLeftTitle;
	}

	public String getButtonRightActionMessage()
	{
		return buttonRightActionMessage;
	}

	public boolean getButtonRightHidden()
	{
		return buttonRightHidden;
	}

	public String getButtonRightTitle()
	{
		return buttonRightTitle;
	}

	public String getFallbackDescr()
	{
		return fallbackDescr;
	}

	public String getFallbackTitle()
	{
		return fallbackTitle;
	}

	public String getFooterBannerActionMessage()
	{
		return footerBannerActionMessage;
	}

	public String getHeaderActionMessage()
	{
		return headerActionMessage;
	}

	public String getHeaderDescr()
	{
		return headerDescr;
	}
	
	public String getHeaderInfo()
	{
		return headerInfo;
	}
	
	public String getHeaderTitle()
	{
		return headerTitle;
	}

	public String getScanResultActionMessage()
	{
		return scanResultActionMessage;
	}

	public void setButtonLeftActionMessage(String buttonLeftActionMessage)
	{
		this.buttonLeftActionMessage = buttonLeftActionMessage;
	}

	public void setButtonLeftHidden(boolean buttonLeftHidden)
	{
		this.buttonLeftHidden = buttonLeftHidden;
	}

	public void setButtonLeftTitle(String buttonLeftTitle)
	{
		this.buttonLeftTitle = buttonLeftTitle;
	}

	public void setButtonRightActionMessage(String buttonRightActionMessage)
	{
		this.buttonRightActionMessage = buttonRightActionMessage;
	}

	public void setButtonRightHidden(boolean buttonRightHidden)
	{
		this.buttonRightHidden = buttonRightHidden;
	}

	public void setButtonRightTitle(String buttonRightTitle)
	{
		this.buttonRightTitle = buttonRightTitle;
	}

	public void setFallbackDescr(String fallbackDescr)
	{
		this.fallbackDescr = fallbackDescr;
	}

	public void setFallbackTitle(String fallbackTitle)
	{
		this.fallbackTitle = fallbackTitle;
	}

	public void setFooterBannerActionMessage(String footerBannerActionMessage)
	{
		this.footerBannerActionMessage = footerBannerActionMessage;
	}

	public void setFooterBannerLinkImage(String footerBannerLinkImage)
	{
		this.footerBannerLinkImage = footerBannerLinkImage;
	}

	public void setHeaderActionMessage(String headerActionMessage)
	{
		this.headerActionMessage = headerActionMessage;
	}

	public void setHeaderDescr(String headerDescr)
	{
		this.headerDescr = headerDescr;
	}
}
