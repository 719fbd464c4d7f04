/*
 * Drives a monitoring session. Session attributes or a startMonitoring task supply a list of
 * metric names and sample rates. startMonitoring makes sure a TTDataTransporter thread is running
 * for the session, then replaces the static monitor map under monitorLock. getMonitoringData
 * returns JSON strings: a demographics record once after session-attribute start-up, then one
 * entry for each monitor whose sample interval has elapsed. All monitoring state is static, so
 * every handler instance shares it, while settings, including "SessionID", belong to each
 * instance.
 */
package com.dalnonex.android.touchtest.monitoring;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import com.dalnonex.android.touchtest.TTDevice;
import com.dalnonex.android.touchtest.TTLaunchDeviceAgent;
import com.dalnonex.android.touchtest.TTLog;
import com.dalnonex.android.touchtest.TouchTestCache;
import com.dalnonex.android.touchtest.taskhandler.TTDataTransporter;
import com.dalnonex.android.touchtest.taskhandler.TTSessionDictionary;
import com.dalnonex.android.touchtest.taskhandler.TTTaskHandler;
import com.dalnonex.android.touchtest.taskhandler.Task;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class TTMonitoringTaskHandler implements TTTaskHandler {

	/**
	 * Gates getMonitoringData. startMonitoring sets it, and stopMonitoring clears it.
	 */
	private static boolean           monitoring                  = false;
	/**
	 * Set only by initWithSessionAttributes, so that the next getMonitoringData call prepends
	 * demographics exactly once.
	 */
	private static boolean           metricDataPending           = false;
	/**
	 * Keyed by the metric name exactly as given, so the case is preserved. It is null until the
	 * first createMonitors call and is replaced as a whole on each start.
	 */
	private static Map<String, TTMetricMonitorBase> monitors                    = null;
	private Map<String, String>      settings                    = null;
	private static final Object      monitorLock                 = new Object();
	/**
	 * Upper bound for acquireLocation's polling loop.
	 */
	private static int               locationTimeoutMillis       = 5 * 1000;
	/**
	 * Holds one transporter thread per SessionID value, so that starting monitoring again can
	 * reuse a live thread.
	 */
	private static Map<String, Thread> dataTransporterThreads    = new HashMap<String, Thread>();

	public TTMonitoringTaskHandler(Map<String, String> settings) {
		this.settings = settings;
	}

	@Override
	public void initWithSessionAttributes(String strSessionAttributes) {
		JSONArray array;
		try {
			String strMetricData = null;
			Map<String, Object> metricData = null;
			// Expects an array of strings, each holding a JSON object, for example
			// ["{\"name\":\"MetricData\",\"value\":\"<Metrics>…\"}"]. The first name matching
			// case-insensitively wins.
			array = new JSONArray(new JSONTokener(strSessionAttributes));

			for (int i = 0; i < array.length(); i++) {
				// Find the MetricData attribute and get its value.
				JSONObject attribute = new JSONObject(new JSONTokener(array.getString(i)));
				if (attribute.getString("name").equalsIgnoreCase("MetricData")) {
					strMetricData = attribute.getString("value");
					break;
				}
			}
			// Start the monitoring.
			if (strMetricData != null && !strMetricData.isEmpty()) {
				metricData = parseMetricDataXml(strMetricData);
				metricDataPending = true;
				startMonitoring(settings, metricData);
			}
		} catch (JSONException e) {
			TTLog.log("Exception received from initWithSessionAttributes method: ", e);
		}
	}

	/**
	 * Every Metric element, at any depth, yields one map, even one with neither attribute. For
	 * example, <Metric metric="MobileCPU" sampleRate="1000"/> gives {metric=MobileCPU,
	 * sampleRate=1000}. Attribute names are matched case-insensitively but stored under these
	 * fixed keys. A parse failure keeps whatever was collected before it, which may be nothing.
	 */
	private Map<String, Object> parseMetricDataXml(String strMetricData) {
		ArrayList<LinkedHashMap<String, String>> metricsList = new ArrayList<LinkedHashMap<String, String>>();
		LinkedHashMap<String, String> metrics = null;
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Keep external entities out of the parsed metric data where the parser allows it.
		try {
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// Not every parser supports these features; parsing goes on without them.
		}
		dbf.setExpandEntityReferences(false);
		DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
			InputSource is = new InputSource();
			is.setCharacterStream(new StringReader(strMetricData));
			Document doc = db.parse(is);

			NodeList nodes = doc.getElementsByTagName("Metric");
			// iterate the metrics
			for (int i = 0; i < nodes.getLength(); i++) {
				metrics = new LinkedHashMap<String, String>();
				Element element = (Element) nodes.item(i);
				NamedNodeMap attributes = element.getAttributes();
				for (int j = 0; j < attributes.getLength(); ++j) {
					String attributeName = attributes.item(j).getNodeName();
					String attributeValue = attributes.item(j).getNodeValue();
					if (attributeName.equalsIgnoreCase("metric")) {
						metrics.put("metric", attributeValue);
					} else if (attributeName.equalsIgnoreCase("sampleRate")) {
						metrics.put("sampleRate", attributeValue);
					}
				}
				metricsList.add(metrics);
			}
		} catch (Exception e) {
			TTLog.log("Exception received from parseMetricDataXml method: ", e);
		}
		Map<String, Object> metricData = new HashMap<String, Object>();
		// Wraps the list under "metrics", the same shape startMonitoring reads from task data.
		metricData.put("metrics", metricsList);
		return metricData;
	}

	@Override
	public Map<String, Object> handleTask(String taskName, Task task) {
		if (taskName.equalsIgnoreCase("startMonitoring")) {
			TTLog.log("Starting the Monitoring session.");
			@SuppressWarnings("unchecked")
			Map<String, Object> metricData = (Map<String, Object>) task.getData();
			startMonitoring(settings, metricData);

		} else if (taskName.equalsIgnoreCase("stopMonitoring")) {
			TTLog.log("Stopping the Monitoring session.");
			stopMonitoring();

		} else if (taskName.equalsIgnoreCase("getDemographics")) {
			return getDemographics();

		}
		return null;
	}

	@Override
	public void handleTerminate() {
		String sessionID = settings.get("SessionID");
		// Drops this session from the shared dictionary before launching the device agent.
		TTSessionDictionary.getSharedManager().removeObjectForKey(sessionID);
		TTLog.log("Terminating the recording session. This may cause the app to exit.");
		TTLaunchDeviceAgent.launchDeviceAgentOnSessionTerminate(settings,TouchTestCache.getInstance().getActivity());
	}

	public static Map<String, Object> getDemographics() {
		Map<String, Object> map = new HashMap<String, Object>();
		String model = TTDevice.deviceCPUModel();
		int count = TTDevice.deviceCPUCount();
		int speed = TTDevice.deviceCPUSpeed();
		TTLog.log("CPU Model: " + model);
		TTLog.log("CPU Count: " + count);
		TTLog.log("CPU Speed: " + speed + " MHz");
		// Holds one identical entry per reported CPU, so a count of 4 gives four maps that share
		// the same model and mhz values.
		HashMap<String, String>[] processors = new HashMap[count];
		for (int i = 0; i < count; ++i) {
			HashMap<String, String> processor = new HashMap<String, String>();
			processor.put("model", model);
			processor.put("mhz", String.valueOf(speed));
			processors[i] = processor;
		}
		map.put("processors", processors);

		String os = Build.VERSION.RELEASE;
		os = "Version " + os;
		TTLog.log("OS Version: " + os);
		HashMap<String, String> osMap = new HashMap<String, String>();
		osMap.put("id", "Android");
		osMap.put("releaseName", os);
		map.put("operatingSystem", osMap);
		// Multiplies with a long operand so the product is computed in 64 bits before it is turned
		// into a string.
		String memory = String.valueOf((TTDevice.deviceMemorySize() * 1024L));
		TTLog.log("Memory Size: " + memory + " Bytes");
		map.put("memory", memory);

		Location deviceLocation = acquireLocation();

		if (deviceLocation != null) {
			TTLog.log("Location: " + deviceLocation);
			HashMap<String, String> location = new HashMap<String, String>();
			location.put("latitude", String.valueOf(deviceLocation.getLatitude()));
			location.put("longitude", String.valueOf(deviceLocation.getLongitude()));
			map.put("location", location);
		}

		Map<String, Object> monitorResp = new HashMap<String, Object>();
		monitorResp.put("demographics", map);
		monitorResp.put("@class", "com.dalnonex.web.concerto.deviceagent.MonitorResponse");
		return monitorResp;
	}

	/**
	 * Blocks the calling thread while polling once a second. For example, with no fix the checks
	 * fall at about 0, 1000, … 5000 ms, and the check at about 6000 ms exceeds 5000 and returns
	 * null. A rate of -1 makes the monitor stop listening after its first fix.
	 */
	private static Location acquireLocation() {
		Location location = null;
		LocationManager locMgr = (LocationManager) TouchTestCache.getInstance().getActivity().getSystemService(Context.LOCATION_SERVICE);
		boolean enabled = false;
		try {
			enabled = locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
		} catch (Exception e) {
			TTLog.log("Exception while checking if Location access is allowed.", e);
		}
		if (enabled) {
			try {
				TTLocationMonitor m = new TTLocationMonitor(-1);
				long start = System.currentTimeMillis();
				long elapsedMillis = 0L;
				while (true) {
					elapsedMillis = System.currentTimeMillis() - start;
					location = m.getLocation();
					if (location != null || elapsedMillis > locationTimeoutMillis) {
						break;
					}
					Thread.sleep(1000);
				}
			} catch (Exception e) {
				TTLog.log("Exception from getLocation method: ", e);
			}
		}
		return location;
	}

	/**
	 * Copies only values whose exact runtime class is String, HashMap or HashMap[], recursing into
	 * the latter two. Values of any other class, including LinkedHashMap, are left out.
	 */
	private static JSONObject toJsonObject(Map<String, Object> in) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		for (String key : in.keySet()) {
			Object element = in.get(key);
			System.out.println(element.getClass().getName());
			if (element.getClass().equals(String.class))
				jsonObject.put(key, element);
			else if (element.getClass().equals(HashMap.class)) {
				jsonObject.put(key, toJsonObject((Map<String, Object>) element));
			}
			else if (element.getClass().equals(HashMap[].class)) {
				HashMap<String, Object>[] maps = (HashMap<String, Object>[]) element;
				JSONArray jsonArray = new JSONArray();
				for (int i = 0; i < maps.length; ++i)
					jsonArray.put(toJsonObject(maps[i]));
				jsonObject.put(key, jsonArray);
			}
		}
		return jsonObject;
	}

	/**
	 * Reuses the session's transporter thread while it is alive; otherwise it starts a new one and
	 * records it. The monitors are then rebuilt, and the flag is raised only after they exist.
	 */
	public static void startMonitoring(Map<String, String> settings, Map<String, Object> metricData) {
		// One pusher per session: a pusher that is still running takes the new monitors' samples.
		Thread dataTransporterThread = dataTransporterThreads.get(settings.get("SessionID"));
		if (dataTransporterThread == null || !dataTransporterThread.isAlive()) {
			TTDataTransporter dataTransporter = new TTDataTransporter(settings, "Monitor");
			dataTransporterThread = new Thread(dataTransporter);
			dataTransporterThread.start();
			dataTransporterThreads.put(settings.get("SessionID"), dataTransporterThread);
		}
		// The cast is unchecked: the entry must be a list of maps with string "metric" and
		// "sampleRate" values.
		ArrayList<LinkedHashMap<String, String>> metrics = (ArrayList<LinkedHashMap<String, String>>) metricData.get("metrics");
		createMonitors(metrics);
		monitoring = true;
	}

	public static void stopMonitoring() {
		// Only lowers the flag; the monitors and the transporter thread stay in place, and
		// getMonitoringData returns an empty list until monitoring starts again.
		if (monitoring) {
			monitoring = false;
		}
	}

	public static Collection<Object> getMonitoringData() {
		// Holding monitorLock keeps createMonitors from replacing the map during sampling,
		// including while getDemographics waits for a location.
		synchronized (monitorLock) {
			Collection<Object> monitoringData = new ArrayList<Object>();
			if (!monitoring) {
				return monitoringData;
			}
			if (monitors == null) {
				return monitoringData;
			}
			if (metricDataPending) {
				metricDataPending = false;
				Map<String, Object> demographics = getDemographics();
				JSONObject obj;
				try {
					obj = toJsonObject(demographics);
					monitoringData.add(obj.toString());
				} catch (JSONException e) {
					TTLog.log("Exception received from getMonitoringData method: ", e);
				}

			}
			Iterator<String> keySet = monitors.keySet().iterator();
			while (keySet.hasNext()) {
				String key = keySet.next();
				TTMetricMonitorBase monitor = monitors.get(key);
				// Compares milliseconds since the last sample with sampleRate. For example, with a
				// rate of 1000 and the last sample at t=5000, a call at t=5800 skips the monitor
				// and one at t=6000 samples it. A rate of -1 passes on every call.
				if ((System.currentTimeMillis() - monitor.lastSampleTime) >= monitor.sampleRate) {
					monitor.lastSampleTime = System.currentTimeMillis();
					String data = monitor.getMetricData();
					// Inserts the sample text verbatim between quotes, for example { "MobileCPU" :
					// "12" }.
					monitoringData.add("{ \"" + key + "\" : \"" + data + "\" }");
				}
			}
			return monitoringData;
		}
	}

	/**
	 * An entry whose sampleRate is missing or not a number is logged and skipped, while the
	 * remaining entries are still built.
	 */
	private static void createMonitors(ArrayList<LinkedHashMap<String, String>> metrics) {
		synchronized (monitorLock) {
			monitors = new HashMap<String, TTMetricMonitorBase>();
			for (LinkedHashMap<String, String> metric : metrics) {
				try {
					createMonitor(metric.get("metric"), Double.parseDouble(metric.get("sampleRate")));
				} catch (Exception e) {
					TTLog.log("Exception received from createMonitors method: ", e);
				}
			}
		}
	}

	/**
	 * Unknown names are ignored. A repeated name replaces the earlier monitor only when the case
	 * matches, because the map key keeps the given case.
	 */
	private static void createMonitor(String metric, double rate) {
		TTMetricMonitorBase m = null;
		if (metric.equalsIgnoreCase("MobileBattery")) {
			m = new TTBatteryMonitor(rate);
		} else if (metric.equalsIgnoreCase("MobileCPU")) {
			m = new TTCPUMonitor(rate);
		} else if (metric.equalsIgnoreCase("MobileMemory")) {
			m = new TTMemoryMonitor(rate);
		} else if (metric.equalsIgnoreCase("MobileLocation")) {
			m = new TTLocationMonitor(rate);
		} else if (metric.equalsIgnoreCase("MobileNetworkBytesRecvd")) {
			m = new TTNetworkBytesRecvdMonitor(rate);
		} else if (metric.equalsIgnoreCase("MobileNetworkBytesSent")) {
			m = new TTNetworkBytesSentMonitor(rate);
		} else {
			return;
		}
		monitors.put(metric, m);
	}
}
