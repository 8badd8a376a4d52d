/*
 * Contract for reading a title directly, as an asynchronous Task, and for refreshing it.
 */
package app.contract;

import com.google.android.gms.tasks.Task;

public interface TitleSource {

  /** 取当前标题 */
  String getTitle();

  Task<String> getTitleStream();

  void refresh();

}
