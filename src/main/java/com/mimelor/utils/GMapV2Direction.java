package com.mimelor.utils;

import com.google.android.gms.maps.model.LatLng;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Walking or driving directions as a directions XML document, and the route's points. The service
 * is read from the system property "directions.url", which points at the backend on this machine.
 */
public class GMapV2Direction
{
	public static final String DIRECTIONS_URL = "directions.url";

	public Document getDocument(LatLng start, LatLng end, String mode) throws Exception
	{
		String url = System.getProperty(DIRECTIONS_URL, "http://127.0.0.1:18765/maps/api/directions/xml")
				+ "?origin=" + start.latitude + "," + start.longitude
				+ "&destination=" + end.latitude + "," + end.longitude
				+ "&sensor=false&units=metric&mode=" + mode;
		InputStream in = new URL(url).openStream();
		try
		{
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * The start and end of each step, in order.
	 */
	public ArrayList<LatLng> getDirection(Document doc)
	{
		ArrayList<LatLng> points = new ArrayList<LatLng>();
		NodeList steps = doc.getElementsByTagName("step");
		for (int i = 0; i < steps.getLength(); i++)
		{
			Element step = (Element) steps.item(i);
			points.add(location(step, "start_location"));
			points.add(location(step, "end_location"));
		}
		return points;
	}

	private static LatLng location(Element step, String tag)
	{
		Element location = (Element) step.getElementsByTagName(tag).item(0);
		return new LatLng(Double.parseDouble(location.getElementsByTagName("lat").item(0).getTextContent()),
				Double.parseDouble(location.getElementsByTagName("lng").item(0).getTextContent()));
	}
}
