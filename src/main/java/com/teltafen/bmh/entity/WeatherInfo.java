/*
 * Carries temperature and weather description as display strings; the home overlay alternates
 * between showing one and the other.
 */
package com.teltafen.bmh.entity;

/** 天气信息 */
public class WeatherInfo {
	/** 温度 */
	private String temp;
	/** 天气描述 */
	private String weatherDetail;

	public String getTemp() {
		return temp;
	}

	public void setTemp(String temp) {
		this.temp = temp;
	}

	public String getWeatherDetail() {
		return weatherDetail;
	}

	public void setWeatherDetail(String weatherDetail) {
		this.weatherDetail = weatherDetail;
	}
}
