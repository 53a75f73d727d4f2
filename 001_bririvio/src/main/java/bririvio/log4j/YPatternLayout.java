/*
 * A log4j pattern layout that formats INFO events with one pattern and every other level with
 * another, swapping the active pattern only when an event's level differs from the previous
 * event's.
 */
package bririvio.log4j;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.Priority;
import org.apache.log4j.spi.LoggingEvent;

public class YPatternLayout extends PatternLayout{
	String mPatternForOthers = null;
	String mPatterForInfo = "[%d{HH:mm:ss.SSS}] %m%n";
	int mLastLevel = 0;
	
	public YPatternLayout() {
		
	}
	
	public YPatternLayout(String patthern_for_others) {
		super(patthern_for_others);
		setConversionPattern(patthern_for_others);
	}

	public YPatternLayout(String patthern_for_others, String pattern_for_info) {
		super(patthern_for_others);
		mPatterForInfo = pattern_for_info;
		setConversionPattern(patthern_for_others);
	}	

	public String getConversionPattern() {
		return mPatternForOthers;
	}
	
	public void setConversionPattern(String conversionPattern) {
		// Only the first pattern set is kept as the others pattern, so the switches made by format
		// never overwrite it; getConversionPattern returns that pattern, not the active one.
		if (mPatternForOthers == null) {
			mPatternForOthers = conversionPattern; 
		}
		if (mPatterForInfo == null) {
			mPatterForInfo = conversionPattern;
		}
		
	    super.setConversionPattern(conversionPattern);
	}
	
	// INFO events use their own pattern; all other levels share the other pattern
	public String format(LoggingEvent event) {
		int current_level = event.getLevel().toInt();
		// mLastLevel starts at 0, which matches no standard level, so the first event sets a
		// pattern.
		if (mLastLevel != current_level) {
			if (Priority.INFO_INT == current_level) {
				setConversionPattern(mPatterForInfo);
			} else {
				setConversionPattern(mPatternForOthers);
				
			}
			mLastLevel = current_level;
		}
		return super.format(event);
	}
}
