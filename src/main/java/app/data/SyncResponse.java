/*
 * The shape of a sync reply as Gson parses it. Each JSON key maps to the guide record, the about
 * info, or a list of articles, article images, audio guides, categories, guide images, tags,
 * accommodation types and resources.
 */
package app.data;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class SyncResponse extends Response {

	@SerializedName("info")
	public GuideInfo info;
	@SerializedName("acercade")
	public AboutInfo aboutUs;
	/**
	 * The lists are initialized empty, so when a key is absent the list stays empty rather than
	 * null, as long as Gson builds the object through its constructor.
	 */
	@SerializedName("articulos")
	public List<Article> articles = new ArrayList<>();
	@SerializedName("articulos_imagenes")
	public List<ImageRecord> articleImages = new ArrayList<>();
	@SerializedName("articulos_audioguias")
	public List<AudioGuide> audioGuides = new ArrayList<>();
	@SerializedName("categorias")
	public List<Category> categories = new ArrayList<>();
	/**
	 * Image records for the guide itself, kept separate from the article images above.
	 */
	@SerializedName("info_imagenes")
	public List<ImageRecord> infoImages = new ArrayList<>();
	@SerializedName("tags")
	public List<Tag> tags = new ArrayList<>();
	@SerializedName("tipo_alojamiento")
	public List<AccommodationType> accommodationTypes = new ArrayList<>();
	@SerializedName("recursos")
	public List<Resource> resources = new ArrayList<>();

}
