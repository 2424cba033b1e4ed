package com.solvito.tiku.info;

/**
 * 学习闹钟。equals 只比较时、分和 isAlarm：AlarmReceiver 用当前时刻查找已存的闹钟，再读它自己的 state
 */
public class TimerAlarm {
	public int Hour;
	public int Minute;
	public int Seconds;
	public boolean isAlarm;
	/** true 响铃，false 振动 */
	public boolean state;

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TimerAlarm)) {
			return false;
		}
		TimerAlarm other = (TimerAlarm) o;
		return Hour == other.Hour && Minute == other.Minute && isAlarm == other.isAlarm;
	}

	@Override
	public int hashCode() {
		return (Hour * 60 + Minute) * 2 + (isAlarm ? 1 : 0);
	}
}
