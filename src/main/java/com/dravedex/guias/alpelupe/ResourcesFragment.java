/*
 * Lists resources in a search view. onCreateView fetches every resource with an empty query and
 * gives them to MapSearch, whose item callback calls openResource. A resource whose appCode
 * matches the stored lugar.id opens inside the main activity. Every other item, including any
 * lookup that does not return exactly one record, opens a detail dialog activity.
 */
package com.dravedex.guias.alpelupe;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dravedex.guias.alpelupe.resources.ActivityDialogResourceDetail;
import com.dravedex.guias.descubremurcia.R;

import java.util.LinkedList;
import java.util.List;

import app.data.Resource;
import app.map.MapSearch;
import app.repository.ResourceRepository;
import app.util.Prefs;
import app.util.ViewUtil;

import model.MapItem;

public class ResourcesFragment extends BaseFragment {

	private MapSearch resourceAdapter;
	private List<MapItem> resources;

	private View contentView;

	// Resources of the current place open in-app; others open the detail dialog
	private void openResource(MapItem item) {

		boolean opened = false;

		LinkedList<Resource> resList = Resource.find("recurso=" + item.getResourceId());
		Resource r = null;
		// Exactly one match is required; zero or several go straight to the dialog.
		if (resList.size() == 1) {
			r = resList.getFirst();
			long appId = 0L;
			try {
				// A non-numeric appCode leaves appId at 0, which matches only when lugar.id is
				// unset and so falls back to 0.
				appId = Long.parseLong(r.appCode);
			} catch (NumberFormatException e) {
			}

			if (Prefs.getLong("lugar.id", 0L) == appId) {
				mainActivity.showResource(r.originalId);
				opened = true;
			}
		}

		if (!opened) {
			startActivity(ActivityDialogResourceDetail.newIntent(requireContext(), item.getResourceId()));
		}
	}

	public static Fragment newInstance() {
		return new ResourcesFragment();
	}

	@Override
	protected void setupViews() {
		mainActivity.prepareResourcesScreen();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		getActivity().setTitle(R.string.resources_title);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		layoutId = R.layout.fragment_recursos;
		ViewUtil.hideKeyboard(getActivity());
		contentView = super.onCreateView(inflater, container, savedInstanceState);

		// The click callback routes every tapped item through openResource.
		resourceAdapter = new MapSearch(contentView, item -> openResource(item), false);

		ResourceRepository repo = new ResourceRepository();
		// An empty query fetches the full list once, when the view is created.
		resources = repo.search("");

		resourceAdapter.setItems(resources);
		return contentView;
	}
}
