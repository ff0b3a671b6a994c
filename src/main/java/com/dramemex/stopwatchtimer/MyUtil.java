package com.dramemex.stopwatchtimer;

import android.content.Context;

public class MyUtil {
public static int GetTimeIco(int millisecond,Context ctx){
	int retVal = -1;
	
	if(millisecond<=0){
		return retVal;
	}
	
	// Time is built from the millisecond argument; the names below assume it splits into hour,
	// minute and second.
	Time time = new Time(millisecond);
	String icoName = "";
	String prefix = "icon_";
	if(time.getHour()==0&&time.getMinute()==0)
	{
		icoName = prefix+"0m"; 
		// Seconds are rounded down to a 15-second step, e.g. 0:00:37 gives "icon_0m30".
		icoName = icoName + ((time.getSecond()/15)*15); //0sec 15sec 30sec 45sec 
	}
	else
	if((time.getHour()==0&&time.getMinute()>0)||(time.getHour()==1&&time.getMinute()<30)  )
	{
		icoName = prefix+ ( time.getHour()*60 +time.getMinute() )+"m";
		
		// Only the first ten minutes carry a 15-second step; later ones end in "0", e.g. 0:12:40
		// gives "icon_12m0".
		if(time.getMinute()<10&&time.getHour()==0)
		{
			icoName = icoName + ((time.getSecond()/15)*15); //0sec 15sec 30sec 45sec 
		}
		else
		{
			icoName = icoName + "0";
		}		
	}
	else
	if(time.getHour()>0&&time.getMinute()>=0)
	{
		icoName = prefix+time.getHour()+"h";
		if( time.getHour()<10)
		{
			icoName = icoName + ((time.getMinute()/15)*15); //0min 15min 30min 45min 
		}
		else
		{
			icoName = icoName + "0";
		}	
	}
	
	// getIdentifier returns 0 when no drawable has that name.
	retVal= ctx.getResources().getIdentifier(icoName,  "drawable", ctx.getPackageName());
	if(retVal<=0){
		// fall back to the app logo when no matching icon exists
		retVal = R.drawable.logo;
	}
	
	return retVal;
}
}
