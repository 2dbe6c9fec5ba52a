package android.screen.arch;

import androidx.lifecycle.ViewModel;

import app.clinical.MultiValueMap;
import app.clinical.ThreadUtils;

/**
 * Holds stored objects under generated string keys.
 */
public class ObjectStore extends ViewModel {

  /**
   * Keys count up from "1" per store and are never reused within this instance. After onCleared,
   * the entries map is null.
   */
  private int nextKey = 1;
  private MultiValueMap<String, Object> entries = new MultiValueMap<>();

  public String store(Object o) {
    // Only called on the UI thread
    ThreadUtils.assertUiThread();
    // The first store returns "1", the next "2", and so on.
    String key = String.valueOf(nextKey++);
    entries.put(key, o);
    return key;
  }

  public Object fetch(String key) {
    return entries.get(key);
  }

  @Override
  protected void onCleared() {
    entries = null;
  }

}
