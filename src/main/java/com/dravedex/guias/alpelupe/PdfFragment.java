/*
 * Shows a PDF from the URL passed in the arguments. onCreate starts PdfDownloadTask, which
 * resolves redirects and opens an HTTP stream off the main thread; onPostExecute hides the
 * progress bar and hands the stream to the PDFView. While this page is shown, the title bar uses
 * the title argument, which defaults to empty. The activity title captured at creation is put back
 * on detach.
 */
package com.dravedex.guias.alpelupe;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import listener.MapItemListener;

import com.github.barteksc.pdfviewer.PDFView;
import com.dravedex.guias.descubremurcia.R;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PdfFragment extends BaseFragment implements MapItemListener {

	/**
	 * Comes from the url argument and is "" when that argument is absent. In that case new URL
	 * fails in the background and nothing loads.
	 */
	private String url = null;
	private String title = null;
	private PDFView pdfView;
	private ProgressBar progressBar;
	private CharSequence pageTitle = null;

	public static Fragment newInstance(String url) {
		Fragment f = new PdfFragment();

		Bundle args = new Bundle();
		args.putString("url", url);
		f.setArguments(args);

		return f;
	}

	@Override
	protected void setupViews() {
		pdfView = rootView.findViewById(R.id.pdfView);
		progressBar = rootView.findViewById(R.id.progressBar);
	}

	@Override
	public void onPageResumed() {
		mainActivity.setTitleBar(R.drawable.ic_menu_back_nosotros, title, true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = this.getArguments();
		// Missing keys fall back to empty strings through getString's default.
		String pathUrl = args.getString("url", "");
		String title = args.getString("title", "");
		this.url = pathUrl;
		this.title = title;
		// The activity title is saved so onDetach can restore it.
		pageTitle = getActivity().getTitle();

		if (url != null) {
			// execute runs onPreExecute immediately on this thread, so progressBar may still be
			// null at that point.
			new PdfDownloadTask(url, "download.pdf").execute();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layoutId = R.layout.fragment_pdfview;
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	private class PdfDownloadTask extends AsyncTask<Void, Void, InputStream> {

		private String url;

		public PdfDownloadTask(String url, String name) {
			this.url = url;
		}

		/**
		 * Returns a buffered stream only for HTTP 200. Any other code, or any exception, gives
		 * null, which onPostExecute treats as nothing to show.
		 */
		private InputStream openStream(URL url) {
			InputStream result = null;

			try {
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

				if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
					result = new BufferedInputStream(urlConnection.getInputStream());
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			return result;
		}

		@Override
		protected InputStream doInBackground(Void... params) {
			try {
				// Redirects are resolved first, so the final URL is opened with a plain
				// connection.
				String resolved = resolveRedirects(url);
				return openStream(new URL(resolved));
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
		}

		// Follows 301/302 redirects by hand and returns the final URL
		public String resolveRedirects(String url) throws IOException {

			// Each hop opens a new connection with automatic redirects off. Only 301 or 302
			// recurse on the Location header; for example, A → 302 to B → 200 returns B.
			HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
			c.setInstanceFollowRedirects(false);
			c.connect();

			c.getInputStream();
			if (c.getResponseCode() == 301 || c.getResponseCode() == 302)
				return resolveRedirects(c.getHeaderField("Location"));
			else
				return url;
		}

		@Override
		protected void onPostExecute(InputStream stream) {
			super.onPostExecute(stream);
			// The bar is hidden whether or not a stream arrived.
			if (progressBar != null)
				progressBar.setVisibility(View.GONE);
			// A null stream leaves the view empty and shows no message.
			if (stream != null)
				pdfView.fromStream(stream).load();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (progressBar != null) {
				progressBar.setVisibility(View.VISIBLE);
				progressBar.setIndeterminate(true);
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// pageTitle comes from the activity title in onCreate; if that title is null this throws.
		// mainActivity is null when the host is ActivityArticulo, which has no title bar here.
		if (mainActivity != null)
			mainActivity.setTitleBar(R.drawable.ic_menu_back_nosotros, pageTitle.toString(), true);
	}
}
