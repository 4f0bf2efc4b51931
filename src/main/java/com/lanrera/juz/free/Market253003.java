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
			// An empty Amazon id shows a toast. An empty alternate link below does nothing.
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
			if (myUrl != null && !myUrl.equals("")) 
			{
				MarketLinks.openLink(context, myUrl, myUrl);
			}
		} 
		else 
		{
			String marketUriPart = subLinkPath;
			String webUriPart;
			
			if (marketUriPart.startsWith("details?") || marketUriPart.startsWith("developer?"))
			{
				webUriPart = "http://play.google.com/store/apps/" + marketUriPart;
			}
			else if (marketUriPart.startsWith("dev?"))
			{
				webUriPart = "https://play.google.com/store/apps/" + marketUriPart;
			}
			else
			{
				webUriPart = "http://play.google.com/store/" + marketUriPart;
			}
			
			MarketLinks.openLink(context, "market://" + marketUriPart, webUriPart);
		}
	}

}
