package app.clinical;

/**
 * A template image, named by its image id and drawn by PlaceholderImageRenderer.
 */
public class ImageItem extends ProtocolNode {

	private String imageId = "";

	public ImageItem() {
	}

	public String getImageKey() {
		return imageId;
	}

	@Override
	public String getTagName() {
		return "Image";
	}

	@Override
	public void loadFields(XmlTag xmlTag) {
		// An absent attribute leaves an empty id, which shows the placeholder.
		imageId = xmlTag.getAttribute("ImageId", "");
	}

	@Override
	public boolean isRequired() {
		return true;
	}

	@Override
	public EntityWidget createWrapper() {
		return new PlaceholderImageRenderer(this);
	}

	@Override
	public void saveFields(XmlTag xmlTag) {
		xmlTag.setAttribute("ImageId", imageId);
	}

	@Override
	public String getTitle() {
		return null;
	}

}
