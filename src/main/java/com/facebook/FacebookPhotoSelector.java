/*
 * A dialog for picking one photo from the user's Facebook albums in two steps: a list of albums,
 * then a grid of the chosen album's photos, held as the two children of a ViewFlipper. onCreate
 * wires both adapters and then calls grabAlbums, whose response replaces _albums through
 * displayAlbums. Clicking an album records its id and photo count and calls loadPhotos, whose
 * response replaces _photos through displayPhotos and flips to the grid on a first-page load. Both
 * adapters read the shared JSONArray fields directly, so each replacement is followed by
 * notifyDataSetChanged. Tapping a photo passes its JSON object to the listener's onComplete and
 * dismisses; back from the grid returns to the albums, and back from the albums calls onCancel.
 */
package com.facebook;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.facebook.android.R;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookPhotoSelector extends Dialog {
    /**
     * The current page of photos backing the grid; each response replaces it whole rather than
     * appending.
     */
    private JSONArray _photos = new JSONArray();
    private JSONArray _albums = new JSONArray();
    private ViewFlipper _flipper;
    private ListView _albumListView;
    private GridView _photoGridView;
    private FacebookWrapper _facebookWrapper;
    private FacebookPhotoSelectorListener _listener;
    private int _height;
    private int _width;
    private int _numColumns;
    /**
     * Photo count of the last clicked album, or -1 when the album had no count; it is sent as the
     * page limit on every load, paging included.
     */
    private int _imageCount;
    private Context _context;
    /**
     * Album id that prevButtonClicked and nextButtonClicked reuse; it stays null until an album
     * has been clicked.
     */
    private String _currentAlbum;

    public interface FacebookPhotoSelectorListener {
        void onCancel();

        void onComplete(JSONObject photo);

        void onDialog(FacebookPhotoSelector selector);
    }

    /**
     * Caches the three child views of an album row; it is stored as the row's tag so a recycled
     * row skips the findViewById lookups.
     */
    private class FacebookAlbumViewHolder {
        public TextView _count;
        public ImageView _image;
        public TextView _name;
    }

    /**
     * Only stores its arguments; the size and column count take effect in onCreate. Note that
     * height comes before width here.
     */
    public FacebookPhotoSelector(Context context, FacebookWrapper wrapper, int height, int width, int numColumns, FacebookPhotoSelectorListener listener) {
        super(context);
        this._context = context;
        this._facebookWrapper = wrapper;
        this._height = height;
        this._width = width;
        this._numColumns = numColumns;
        this._listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Select Facebook Photo...");
        setCanceledOnTouchOutside(false);
        setContentView(R.layout.com_sollario_photo_selector);
        // Dialog.getWindow().setLayout takes width then height.
        getWindow().setLayout(this._width, this._height);
        // These lookups must follow setContentView, because the views exist only once the layout
        // is inflated.
        this._flipper = (ViewFlipper) findViewById(R.id.photo_flipper);
        this._albumListView = (ListView) findViewById(R.id.album_list);
        this._photoGridView = (GridView) findViewById(R.id.photo_grid);
        // The adapters must be set before grabAlbums, since displayAlbums and displayPhotos cast
        // the current adapter to BaseAdapter.
        setupAlbumListView();
        setupPhotoGridView();
        grabAlbums();
    }

    private void setupAlbumListView() {
        final LayoutInflater inflator = LayoutInflater.from(this._context);
        this._albumListView.setAdapter(new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                FacebookAlbumViewHolder vh;
                if (convertView == null) {
                    convertView = inflator.inflate(R.layout.com_sollario_album_item, parent, false);
                    vh = new FacebookAlbumViewHolder();
                    vh._image = (ImageView) convertView.findViewById(R.id.facebooksdk_album_coverphoto);
                    vh._name = (TextView) convertView.findViewById(R.id.facebooksdk_album_name);
                    vh._count = (TextView) convertView.findViewById(R.id.facebooksdk_album_count);
                    convertView.setTag(vh);
                } else {
                    vh = (FacebookAlbumViewHolder) convertView.getTag();
                }
                // A position outside _albums makes getJSONObject throw, and the row is returned
                // without being filled in.
                JSONObject album = null;
                try {
                    album = FacebookPhotoSelector.this._albums.getJSONObject(position);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (album == null) {
                    return convertView;
                }
                UrlImageViewHelper.setUrlDrawable(vh._image, "https://graph.facebook.com/" + album.optString("cover_photo", "") + "/picture?type=album&access_token=" + FacebookPhotoSelector.this._facebookWrapper.getAccessToken(), R.drawable.com_facebook_profile_default_icon);
                vh._image.setContentDescription(album.optString("name", ""));
                vh._name.setText(album.optString("name", ""));
                // The count is shown as text through optString, so a missing count shows an empty
                // label.
                vh._count.setText(album.optString("count", ""));
                return convertView;
            }

            @Override
            public long getItemId(int position) {
                // Item ids and items are not used; clicks are resolved by position against
                // _albums.
                return 0L;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                // Reads the live array length, so notifyDataSetChanged after a replacement shows
                // the new album list.
                return FacebookPhotoSelector.this._albums.length();
            }
        });
        this._albumListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> collection, View view, int position, long id) {
                FacebookPhotoSelector.this.albumClicked(position);
            }
        });
    }

    private void setupPhotoGridView() {
        this._photoGridView.setNumColumns(this._numColumns);
        this._photoGridView.setAdapter(new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    ImageView imageView = new ImageView(FacebookPhotoSelector.this._context);
                    // Each cell is a fixed 100 by 100 pixels and center-cropped, whatever the
                    // column count.
                    imageView.setLayoutParams(new AbsListView.LayoutParams(100, 100));
                    convertView = imageView;
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
                JSONObject obj = null;
                try {
                    obj = FacebookPhotoSelector.this._photos.getJSONObject(position);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (obj != null) {
                    // Loads the photo's picture URL, with the default icon as placeholder; a
                    // missing picture gives an empty URL.
                    UrlImageViewHelper.setUrlDrawable((ImageView) convertView, obj.optString("picture", ""), R.drawable.com_facebook_profile_default_icon);
                }
                return convertView;
            }

            @Override
            public long getItemId(int position) {
                return 0L;
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public int getCount() {
                return FacebookPhotoSelector.this._photos.length();
            }
        });
        this._photoGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> collection, View view, int position, long id) {
                FacebookPhotoSelector.this.photoClicked(position);
            }
        });
    }

    /**
     * Requests the user's albums. A response with no graph object or no inner JSON passes null,
     * which displayAlbums ignores, so the list keeps its content. Errors are only logged, and the
     * dialog stays open.
     */
    public void grabAlbums() {
        this._facebookWrapper.getAlbums(new FacebookWrapper.FacebookRequestListener() {
            @Override
            public void onComplete(Response response) {
                if (response.getGraphObject() != null) {
                    if (response.getGraphObject().getInnerJSONObject() != null) {
                        FacebookPhotoSelector.this.displayAlbums(response.getGraphObject().getInnerJSONObject());
                    } else {
                        FacebookPhotoSelector.this.displayAlbums(null);
                    }
                } else {
                    FacebookPhotoSelector.this.displayAlbums(null);
                }
            }

            @Override
            public void onError(FacebookRequestError error) {
                Log.e("Alex", "Error" + error.getErrorMessage());
            }
        });
    }

    /**
     * Replaces _albums with the response's data array. If data has no such array, getJSONArray
     * throws and the previous albums remain.
     */
    public void displayAlbums(JSONObject data) {
        if (data != null) {
            try {
                this._albums = data.getJSONArray("data");
                ((BaseAdapter) this._albumListView.getAdapter()).notifyDataSetChanged();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs both an album object and its id before loading; for example, an album with count 37
     * sets _imageCount to 37, and loadPhotos then asks for at most 37 images.
     */
    private void albumClicked(int position) {
        JSONObject albumClicked = this._albums.optJSONObject(position);
        if (albumClicked != null) {
            String albumID = albumClicked.optString("id", null);
            if (albumID != null) {
                this._currentAlbum = albumID;
                this._imageCount = albumClicked.optInt("count", -1);
                loadPhotos(albumID, null, null);
                return;
            }
            Log.e("Alex", "no album id found for" + position);
            return;
        }
        Log.e("Alex", "cannot grab album object at postition " + position);
    }

    public void loadPhotos(String albumID, String before, String after) {
        // A null albumID does nothing, which covers paging clicks before any album has been
        // chosen.
        if (albumID != null) {
            // Only the album's first page flips to the grid; a paging answer replaces the grid in place.
            final boolean needFlip = before == null && after == null;
            // Left null when the count is unknown, so no limit value is passed to getAlbumImages.
            Integer limit = null;
            if (this._imageCount != -1) {
                limit = Integer.valueOf(this._imageCount);
            }
            this._facebookWrapper.getAlbumImages(this._context, albumID, limit, before, after, new FacebookWrapper.FacebookRequestListener() {
                @Override
                public void onError(FacebookRequestError error) {
                    Log.e("Alex", "Error");
                }

                @Override
                public void onComplete(Response response) {
                    if (response.getGraphObject() != null) {
                        if (response.getGraphObject().getInnerJSONObject() != null) {
                            FacebookPhotoSelector.this.displayPhotos(response.getGraphObject().getInnerJSONObject(), needFlip);
                        } else {
                            FacebookPhotoSelector.this.displayPhotos(null, needFlip);
                        }
                    } else {
                        FacebookPhotoSelector.this.displayPhotos(null, needFlip);
                    }
                }
            });
        }
    }

    /**
     * The flip happens only after the data array parses, so a failed first page leaves the album
     * list showing.
     */
    private void displayPhotos(JSONObject data, boolean needFlip) {
        if (data != null) {
            try {
                this._photos = data.getJSONArray("data");
                ((BaseAdapter) this._photoGridView.getAdapter()).notifyDataSetChanged();
                if (needFlip) {
                    flipToPhotos();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With no listener a tap does nothing and the dialog stays open. A position outside _photos
     * makes getJSONObject throw, and the dialog closes without calling onComplete or onCancel.
     */
    private void photoClicked(int position) {
        try {
            JSONObject imageSelected = this._photos.getJSONObject(position);
            if (this._listener != null) {
                this._listener.onComplete(imageSelected);
                dismiss();
            }
        } catch (JSONException e) {
            e.printStackTrace();
            dismiss();
        }
    }

    /**
     * Expects the clicked view's tag to hold the paging cursor as a String. A null tag leaves both
     * cursors null, so loadPhotos treats the call as a first-page load.
     */
    public void prevButtonClicked(View v) {
        String cursor = (String) v.getTag();
        loadPhotos(this._currentAlbum, cursor, null);
    }

    public void nextButtonClicked(View v) {
        String cursor = (String) v.getTag();
        loadPhotos(this._currentAlbum, null, cursor);
    }

    @Override
    public void onBackPressed() {
        // Child 1 is the photo grid reached by showNext from the album list at child 0.
        if (this._flipper.getDisplayedChild() == 1) {
            flipToAlbums();
        } else {
            quitWithNoResult();
        }
    }

    private void flipToPhotos() {
        this._flipper.showNext();
    }

    /**
     * Clears the photos so the grid does not show the previous album while the next one loads.
     */
    private void flipToAlbums() {
        this._flipper.showPrevious();
        this._photos = new JSONArray();
        ((BaseAdapter) this._photoGridView.getAdapter()).notifyDataSetChanged();
    }

    /**
     * The listener hears onCancel before the dialog is dismissed.
     */
    private void quitWithNoResult() {
        if (this._listener != null) {
            this._listener.onCancel();
        }
        dismiss();
    }
}
