/*
 * Opens the store page named by a string resource, building Amazon, alternate-store or Google Play
 * links depending on which store MarketLinks reports.
 */
package com.lanrera.juz.free;

import android.content.Context;
import android.widget.Toast;

public class Market253003 {

	public void runIntent(final Context context) 
	{
		String subLinkPath = context.getApplicationContext().getResources().getString(R.string.Market253003_sublink);
		if (MarketLinks.isAmazon()) 
		{
			final String appId = MarketLinks.resolveAmazonAppId(subLinkPath);
			// An empty resolved id opens nothing and shows a short toast instead.
			if (appId.length() > 0) 
			{
				MarketLinks.openLink(context, "amzn://apps/" +appId,"http://www.amazon.com/gp/mas/dl/" + appId);
			}
			else
			{
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}

		}
		else if (MarketLinks.isAlternateStore()) 
		{
				
			final String myUrl = MarketLinks.resolveAlternateLink(context, subLinkPath);
			// A null or empty result opens nothing and shows no message.
			if (myUrl != null && !myUrl.equals("")) 
			{
				MarketLinks.openLink(context, myUrl, myUrl);
			}
		} 
		else 
		{
			String webUriPart;
			
			// details? and developer? paths go under store/apps/ over http, dev? paths go there
			// over https, and any other path goes under store/ alone.
			if (subLinkPath.startsWith("details?") || subLinkPath.startsWith("developer?"))
			{
				webUriPart = "http://play.google.com/store/apps/" + subLinkPath;
			}
			else if (subLinkPath.startsWith("dev?"))
			{
				webUriPart = "https://play.google.com/store/apps/" + subLinkPath;
			}
			else
			{
				webUriPart = "http://play.google.com/store/" + subLinkPath;
			}
			
			MarketLinks.openLink(context, "market://" + subLinkPath, webUriPart);
		}
	}

}
