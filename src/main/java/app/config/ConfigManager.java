/*
 * Keeps one JSON settings document in memory, read from settings/settings.json under the app's
 * files directory, and answers lookups into it by key paths. refreshConfig decides whether to
 * reseed the file from the bundled raw resource, fetch a new copy over HTTP, or keep the current
 * one, and then rereads the file. readConfigFile replaces the in-memory object and broadcasts
 * "onConfigDidUpdate" with the old and new text when the content changed. Before a fetch the
 * current file is renamed to a .bak file, which copyConfigFromSource(true) copies back when a
 * later read finds no usable file. Path lookups walk nested objects and arrays, using String keys
 * for objects and Integer keys for arrays.
 */
package app.config;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import timber.log.Timber;
import app.util.ExceptionMatcher;
import app.util.RuleMatcher;
import app.util.UserAgentProvider;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import de.hitcom.ceasy.Application;
import de.hitcom.ceasy.march.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigManager
{
	/**
	 * Singleton: the Context passed to the first getInstance call is kept, and contexts passed to
	 * later calls are ignored.
	 */
	private static ConfigManager instance;
	protected JSONObject config = new JSONObject();
	protected Context context;

	private ConfigManager(Context context)
	{
		this.context = context;
	}

	public static ConfigManager getInstance(Context context)
	{
		if (instance == null)
		{
			instance = new ConfigManager(context);
		}
		return instance;

	}

	/**
	 * Moves rather than copies, so after a successful rename settings.json is absent until the
	 * fetcher writes a new one or a read restores the backup.
	 */
	protected boolean backupConfig()
	{
		return getConfigFile().renameTo(this.getBackupFile());
	}

	public void refresh()
	{
		this.refreshConfig(false);
	}

	/**
	 * Refresh stays true when forced, when the file is missing, when meta.expires has passed, or
	 * when meta or expires is absent or unparseable.
	 */
	public void refreshConfig(boolean force)
	{
		NetworkChecker network = Application.getNetworkChecker();
		File settingsFile = this.getConfigFile();
		boolean refresh = true;
		// A forced refresh overwrites the file with the bundled resource, not the backup; refresh
		// stays true, so when online a fetch follows.
		if (force || !settingsFile.exists())
		{
			this.copyConfigFromSource(false);
			this.readConfigFile();
		} else
		{
			// parse expires
			this.readConfigFile();
			DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			JSONObject meta = (JSONObject) this.getEntry("meta");
			Date expiresDate;
			try
			{
				// without a meta object expires is absent: "" fails to parse
				String expires = meta != null ? meta.getString("expires") : "";
				expiresDate = format.parse(expires);
				Date now = new Date();
				// Only a successful parse of a future expiry turns refresh off; any exception
				// above leaves it true.
				refresh = expiresDate.before(now);
			} catch (ParseException ignored)
			{
			} catch (JSONException ignored)
			{
			}
		}
		if (refresh)
		{
			// Offline with an existing file keeps that file; the fallback runs only when there is
			// no file at all.
			if (network.isOnline())
			{
				this.fetchRemoteConfig("https://app.example/rest/app/settings/app-de");
			} else if (!settingsFile.exists())
			{
				this.loadFallbackConfig();
			}
		}
		// Picks up whatever the fetch wrote; if it wrote nothing, the renamed file is missing and
		// readConfigFile restores the backup.
		this.readConfigFile();
	}

	public void deleteConfig()
	{
		this.getConfigFile().delete();
		this.getBackupFile().delete();
	}

	/**
	 * Returns null for an absent top-level key, because JSONObject.get throws instead of returning
	 * null.
	 */
	Object getEntry(String key)
	{
		try
		{
			return this.config.get(key);
		} catch (JSONException e)
		{
			return null;
		}
	}

	public Object getValueAt(Object... key)
	{
		return this.queryPath(key, true);
	}

	/**
	 * Dispatches on the type of the first key; an empty key array ends the walk and returns the
	 * current node. A parent of the wrong type throws ClassCastException, which queryPath catches.
	 */
	public Object resolvePath(Object[] key, Object parent)
	{
		if (key.length == 0)
		{
			return parent;
		}
		if (key[0] instanceof String)
		{
			return this.resolveObjectPath(key, (JSONObject) parent);
		} else if (key[0] instanceof Integer)
		{
			return this.resolveArrayPath(key, (JSONArray) parent);
		} else
		{
			return null;
		}
	}

	/**
	 * sneakyThrow rethrows JSONException and cast failures unchecked, so the recursion needs no
	 * throws clause; queryPath turns them into null.
	 */
	protected Object resolveArrayPath(Object[] keys, JSONArray array)
	{
		try
		{
			Object nextKey = keys[0];
			Object[] remainingKeys = Arrays.copyOfRange(keys, 1, keys.length);
			Object entry = array.get((Integer) nextKey);
			return this.resolvePath(remainingKeys, entry);
		} catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	protected Object resolveObjectPath(Object[] keys, JSONObject obj)
	{
		try
		{
			Object nextKey = keys[0];
			Object[] remainingKeys = Arrays.copyOfRange(keys, 1, keys.length);
			Object entry = obj.get((String) nextKey);
			return this.resolvePath(remainingKeys, entry);
		} catch (Throwable e)
		{
			throw sneakyThrow(e);
		}
	}

	/**
	 * Always starts at the root object, so the first key must be a String. An Integer first key or
	 * an empty path throws inside resolveObjectPath and yields null.
	 */
	public Object queryPath(Object[] key, boolean logErrors)
	{
		try
		{
			return this.resolveObjectPath(key, this.config);
		} catch (Exception ignore)
		{
		}
		return null;
	}

	/**
	 * Parses the value's text, so both 42 and "42" give 42 and a missing path gives 0; non-numeric
	 * text throws NumberFormatException to the caller.
	 */
	public int getInt(Object... key)
	{
		Object value = this.queryPath(key, true);
		if (value == null) return 0;
		return Integer.valueOf(value.toString());
	}

	protected File getBackupFile()
	{
		File settingsFile = this.getConfigFile();
		return new File(settingsFile.toString() + ".bak");
	}

	protected File getConfigFile()
	{
		// mkdirs runs on every call so the directory exists before any copy or write.
		File settingsDir = new File(this.context.getFilesDir() + File.separator + "settings");
		settingsDir.mkdirs();

		return new File(settingsDir, "settings.json");
	}

	/**
	 * Each child object of views.<pageName>.menu becomes a map of strings; children that are not
	 * objects are logged and skipped.
	 */
	public List<Map<String, String>> getMenuItems(String pageName)
	{
		List<Map<String, String>> menu = new LinkedList<>();
		JSONObject items = (JSONObject) this.getValueAt("views", pageName, "menu");
		if (items != null)
		{
			Iterator<String> it = items.keys();
			if (it != null)
			{
				while (it.hasNext())
				{
					String key = it.next();
					try
					{
						JSONObject item = items.getJSONObject(key);
						Map<String, String> menuItem = new HashMap<>();
						if (item.has("url"))
						{
							menuItem.put("url", item.getString("url"));
						}
						menuItem.put("title", item.optString("title", ""));
						if (item.has("icon"))
						{
							menuItem.put("icon", item.getString("icon"));
						}
						// A missing order becomes "0", so the comparator below never parses null.
						menuItem.put("order", String.valueOf(item.optInt("order")));
						if (item.has("disabled"))
						{
							menuItem.put("disabled", item.getString("disabled"));
						}
						menu.add(menuItem);
					} catch (JSONException e)
					{
						Timber.e(e);
					}
				}
			}
		}

		// Ascending by numeric order; Collections.sort is stable, so orders 3, 1, 1 give 1, 1, 3
		// with the two 1 entries kept in key iteration order.
		Collections.sort(menu, new Comparator<Map<String, String>>()
		{
			@Override
			public int compare(Map<String, String> lhs, Map<String, String> rhs)
			{
				if (Integer.valueOf(lhs.get("order")) > Integer.valueOf(rhs.get("order")))
				{
					return 1;
				} else if (Integer.valueOf(lhs.get("order")) < Integer.valueOf(rhs.get("order")))
				{
					return -1;
				}
				return 0;
			}
		});
		return menu;
	}

	/**
	 * Returns the key itself when texts or the entry is missing.
	 */
	public String getText(String key)
	{
		JSONObject texts = (JSONObject) this.getEntry("texts");
		if (texts != null)
		{
			try
			{
				return texts.getString(key);
			} catch (JSONException e)
			{
				// fallback to original key
				Timber.e(e, "Text for given key %s not found", key);
			}
		}
		return key;
	}

	public String getString(Object... key)
	{
		return this.queryString(key, true);
	}

	/**
	 * A missing path gives an empty string; numbers come back as their decimal text and nested
	 * objects as their JSON text.
	 */
	public String queryString(Object[] key, boolean logErrors)
	{
		Object str = this.queryPath(key, true);
		if (str == null) return "";
		return String.valueOf(str);
	}

	public JSONObject getTexts(String key)
	{
		JSONObject texts = (JSONObject) this.getEntry("texts");
		if (texts != null)
		{
			try
			{
				return texts.getJSONObject(key);
			} catch (JSONException e)
			{
				Timber.e(e, "Texts for given key %s not found", key);
			}
		}
		return null;
	}

	/**
	 * Rules are tried in list order and find() matches anywhere in the URI, so the first rule that
	 * matches and is not excepted wins. A rule lacking pattern or view is logged and skipped, and
	 * null means no rule applied.
	 */
	public String findViewForUri(Uri uri)
	{
		JSONObject viewRules = (JSONObject) this.getEntry("viewRules");
		List<JSONObject> rules = RuleMatcher.toObjectList(viewRules);
		String url = uri.toString();
		for (JSONObject rule : rules)
		{
			try
			{
				String patternStr = rule.getString("pattern");
				Pattern p = Pattern.compile(patternStr);
				if (p.matcher(url).find())
				{
					JSONArray except = rule.optJSONArray("except");
					if (except != null)
					{
						if (ExceptionMatcher.matchesAny(except, url))
						{
							// even though the regex has matched the url, one of the defined exceptions has
							// handled the uri -> continue to the next rule
							continue;
						}
					}
					return rule.getString("view");
				}
			} catch (JSONException e)
			{
				Timber.e(e);
			}
		}
		return null;
	}

	protected void loadFallbackConfig()
	{
		this.copyConfigFromSource(true);
	}

	/**
	 * The backup is used only when requested and readable; otherwise the bundled resource is used.
	 * The backup is copied, not moved, so it stays available for later fallbacks, and the copy
	 * overwrites settings.json.
	 */
	protected void copyConfigFromSource(boolean useBackup)
	{
		File backup = this.getBackupFile();
		File configFile = this.getConfigFile();
		InputStream source = null;
		if (useBackup && backup.exists() && backup.canRead())
		{
			try
			{
				source = FileUtils.openInputStream(backup);
			} catch (IOException e)
			{
				Timber.e(e, "Erro while loading fallback configuration from backup file");
				source = this.context.getResources().openRawResource(R.raw.settings);
			}
		} else
		{
			source = this.context.getResources().openRawResource(R.raw.settings);
		}
		if (source != null)
		{
			try
			{
				FileUtils.copyToFile(source, configFile);
			} catch (IOException e)
			{
				Timber.w(e, "Error while copying fallback configuration");
			} finally
			{
				IOUtils.closeQuietly(source);
			}
		}
	}

	/**
	 * The fetch runs on its own thread but is joined at once, so the caller still blocks until the
	 * download ends or fails.
	 */
	protected void fetchRemoteConfig(String configUrl)
	{
		File configFile = this.getConfigFile();
		this.backupConfig();
		RemoteConfigFetcher fetcher = new RemoteConfigFetcher(configUrl, configFile);
		Thread t = new Thread(fetcher);
		t.setPriority(Thread.MAX_PRIORITY);

		try
		{
			t.start();
			t.join();
		} catch (InterruptedException e)
		{
			Timber.e(e, "Error while loading remote config -> loading fallback configuration");
			this.loadFallbackConfig();
		}
	}

	/**
	 * Joins lines without separators, then parses the whole text. On a parse error the previous
	 * in-memory config stays in place.
	 */
	protected void readConfigFile()
	{
		File configFile = this.getConfigFile();
		BufferedReader reader;
		try
		{
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(configFile)));
		} catch (Exception e)
		{
			this.loadFallbackConfig();
			try
			{
				reader = new BufferedReader(new InputStreamReader(new FileInputStream(configFile)));
			} catch (IOException e1)
			{
				Timber.wtf(e1, "Error while parsing config -> app remains in unusable state!");
				return;
			}
		}
		try
		{
			String line;
			StringBuilder builder = new StringBuilder();
			JSONObject last = null;
			while ((line = reader.readLine()) != null)
			{
				builder.append(line);
			}
			// On the first load the config is empty, so no snapshot is taken and no update is
			// broadcast.
			if (this.config.length() > 0)
			{
				last = new JSONObject(this.config.toString());
			}
			this.config = new JSONObject(builder.toString());
			if (last != null)
			{
				// Changes are detected by comparing serialized text, so content that serializes in
				// a different key order also counts as an update.
				if (!last.toString().equals(this.config.toString()))
				{
					Intent msg = new Intent("onConfigDidUpdate");
					msg.putExtra("previousConfig", last.toString());
					msg.putExtra("config", this.config.toString());
					LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this.context);
					lbm.sendBroadcast(msg);
				}
			}
		} catch (IOException | JSONException e)
		{
			Timber.wtf(e, "Error while parsing config -> app remains in unusable state!");
		} finally
		{
			IOUtils.closeQuietly(reader);
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	/**
	 * Downloads the body and writes it to the file only when it parses as a JSON object; every
	 * failure is logged and leaves the file untouched.
	 */
	protected class RemoteConfigFetcher implements Runnable
	{
		String url;
		File file;

		RemoteConfigFetcher(String url, File file)
		{
			this.url = url;
			this.file = file;
		}

		@Override
		public void run()
		{
			Timber.d("fetch remote config from: %s", this.url);
			HttpURLConnection urlConnection;
			InputStream inputStream = null;
			try
			{
				URL url = new URL(this.url);
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestProperty("User-Agent", UserAgentProvider.getUserAgent());
				urlConnection.setRequestProperty("Accept", "application/json");

				// HttpURLConnection throws IOException here for error statuses, which ends in the
				// catch below without writing.
				inputStream = urlConnection.getInputStream();

				// Only a whole JSON object replaces the config; else the next read restores the
				// backup.
				byte[] body = IOUtils.toByteArray(inputStream);
				new JSONObject(new String(body, StandardCharsets.UTF_8));
				FileUtils.writeByteArrayToFile(this.file, body);

			} catch (Exception e)
			{
				Timber.e(e, "Error while loading remote config -> loading fallback configuration");
			} finally
			{
				if (inputStream != null)
				{
					IOUtils.closeQuietly(inputStream);
				}
			}
		}
	}
}
