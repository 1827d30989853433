package com.app.tonosdellamada;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogFactory {
	
	/**
	 * Each call builds a new dialog; nothing is kept between calls. The themed context both
	 * inflates the view and builds the dialog, so both use the same style.
	 */
	static AlertDialog createAboutDialog(Context context) {
        String title = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));
        ContextThemeWrapper themedContext = new ContextThemeWrapper(context, R.style.AboutDialog);
        View view = View.inflate(themedContext, R.layout.about_dialog, null);
        TextView appVersion = (TextView) view.findViewById(R.id.app_version);
        if (appVersion != null) {
            // Html.fromHtml lets the format string carry markup. If the package lookup fails, the
            // placeholder gets an empty string.
            appVersion.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, getVersionName(context))));
        }
        TextView appCredits = (TextView) view.findViewById(R.id.app_developer);
        if (appCredits != null) {
        	// The credit is a fixed HTML fragment whose bold tag fromHtml renders. The view is
        	// made visible explicitly, whatever its state in the layout.
        	appCredits.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, "<b>Developer 2014</b>")));
            appCredits.setVisibility(View.VISIBLE);
        }
        TextView buildVersion = (TextView) view.findViewById(R.id.build_version);
        if (buildVersion != null) {
        	buildVersion.setText(context.getString(R.string.about_dialog_build_version, "4.5.1/329"));
        }
        TextView copyright = (TextView) view.findViewById(R.id.copyright);
        if (copyright != null) {
        	copyright.setText(context.getString(R.string.about_dialog_copyright, "2015"));
        }
        View separator = view.findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }
        // This and the views below are set GONE rather than INVISIBLE, so they take no space in
        // the layout.
        View andromo = view.findViewById(R.id.about_andromo);
        if (andromo != null) {
            andromo.setVisibility(View.GONE);
        }
        View andromoLogo = view.findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }
        View andromoBanner = view.findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }
        TextView customText = (TextView) view.findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }
        Analytics.isEnabled();
        View analyticsText = view.findViewById(R.id.analytics_notice);
        if (analyticsText != null) {
            analyticsText.setVisibility(View.GONE);
        }
        return new AlertDialog.Builder(themedContext)
        .setTitle(title).setView(view)
        .setPositiveButton(android.R.string.ok, null)
        .setIcon(R.drawable.ic_launcher_icon)
        .create();
    }
	
	/**
	 * Returns the versionName reported by the package manager. If the lookup throws
	 * NameNotFoundException, it returns an empty string, and the caller formats either value into
	 * the version line.
	 */
	private static String getVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 128).versionName;
            return versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return versionName;
        }
    }

}
