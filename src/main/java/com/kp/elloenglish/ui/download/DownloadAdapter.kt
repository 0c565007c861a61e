/*
 * Binds each stored DownloadLesson to a row with its name, a status text and a progress bar, and
 * lets the user open, delete or re-download a lesson. downloadProgress holds either a
 * DownloadStatus constant or a percentage. bind checks it against NotStart, Error and
 * DownloadSuccess first and treats any other value as a percent. updateProgress changes a lesson
 * in place and redraws only its row. Delete and re-download go through the injected
 * DownloadLessonStore and LessonDownloader. Both are refused for the lesson LessonDownloader is
 * fetching at that moment.
 */
package com.kp.elloenglish.ui.download

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.PopupMenu
import com.blankj.utilcode.util.ToastUtils
import com.kp.ello_english_study.R
import com.kp.elloenglish.ElloApplication
import com.kp.elloenglish.ViewIds
import com.kp.elloenglish.base.BaseAdapter
import com.kp.elloenglish.base.BaseViewHolder
import com.kp.elloenglish.data.models.DownloadLesson
import com.kp.elloenglish.data.models.DownloadStatus
import com.kp.elloenglish.storage.DownloadLessonStore
import com.kp.elloenglish.ui.download_lesson_detail.LessonDownloadedEvent
import com.kp.elloenglish.v2.ui.lesson_detail.OnlineLessonDetailActivity
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers
import javax.inject.Inject
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.textColor

class DownloadAdapter(
    list: List<DownloadLesson>
) : BaseAdapter<DownloadLesson>(list.toMutableList(), R.layout.item_download) {


    override fun createViewHolder(view: View): BaseViewHolder<DownloadLesson> {
        return DownloadViewHolder(view);
    }

    @Inject
    lateinit var dataManager: DownloadLessonStore

    @Inject
    lateinit var lessonDownloader: LessonDownloader

    init {
        // Injecting in init means both lateinit fields are set before any row can be clicked.
        ElloApplication.INSTANCE.appComponent.inject(this)
    }

    inner class DownloadViewHolder(itemView: View) : BaseViewHolder<DownloadLesson>(itemView) {

        init {
            itemView.setOnClickListener {
                // adapterPosition is read at click time, and the safe call skips the click when
                // getItem returns null.
                getItem(adapterPosition)?.let {
                    if (it.downloadProgress==DownloadStatus.DownloadSuccess) {
                        // The detail screen is started with a plain intent for finished lessons,
                        // so the lesson reaches it only through this sticky event, which EventBus
                        // keeps for subscribers that register later.
                        EventBus.getDefault().postSticky(LessonDownloadedEvent(it))
                        itemView.context.startActivity(Intent(itemView.context,OnlineLessonDetailActivity::class.java))

                    } else {
                        // Lessons that have not finished downloading are opened online by web URL
                        // and name.
                        OnlineLessonDetailActivity.start(
                            itemView.context,
                            url = it.webUrl, name = it.name
                        )
                    }
                }
            }
            itemView.findViewById<ImageView>(ViewIds.ivMore).setOnClickListener {
                showPopupMenu()
            }
        }

        private fun deleteLesson(it: DownloadLesson) {
            // The store removal runs on an IO thread and is not awaited; the caller removes the
            // row from the adapter right away.
            Single.fromCallable {
                dataManager.removeLesson(it)
            }
                .subscribeOn(Schedulers.io())
                .doOnSuccess {
                }
                .subscribe()
        }

        private fun showPopupMenu() {
            // The popup is anchored on the progress text of this row.
            var popup = PopupMenu(itemView.context, itemView.findViewById<TextView>(ViewIds.tvDownloadProgress))
            val inflater = popup.getMenuInflater()
            inflater.inflate(R.menu.download_menu, popup.getMenu())

            getItem(adapterPosition)?.let {
                // Re-download is offered only for lessons that have not finished, such as waiting,
                // failed or partly fetched ones.
                if (it.downloadProgress == DownloadStatus.DownloadSuccess) {
                    popup.getMenu().findItem(R.id.action_redownload).setVisible(false)
                }
            }


            popup.setOnMenuItemClickListener { item ->
                if (item.itemId == R.id.action_delete) {
                    getItem(adapterPosition)?.let {
                            if (lessonDownloader.currentLesson?.id == it.id) {
                                ToastUtils.showShort(itemView.context.getString(R.string.mess_delete_error))
                                // return@let leaves only the let block, so the listener still
                                // returns true and the click counts as handled even when refused.
                                return@let

                            }


                            deleteLesson(it)
                        remove(it)
                    }
                    return@setOnMenuItemClickListener true
                }

                if (item.itemId == R.id.action_redownload) {
                    getItem(adapterPosition)?.let {
                            if (lessonDownloader.currentLesson?.id == it.id) {
                                ToastUtils.showShort(itemView.context.getString(R.string.mess_download_error))
                                return@let

                            }

                        // NotStart makes the lesson eligible again, because findNextPendingLesson
                        // skips only Error and DownloadSuccess. If another lesson is downloading,
                        // downloadNext returns at once, and this lesson is picked up when that
                        // download ends.
                        it.downloadProgress = DownloadStatus.NotStart
                        // This save runs on the UI thread, unlike deleteLesson, which moves its
                        // store call to an IO thread.
                        dataManager.saveLesson(it)
                        lessonDownloader.downloadNext()
                        notifyItemChanged(adapterPosition)
                    }

                    return@setOnMenuItemClickListener true
                }
                // Returning false leaves unhandled menu items to the popup's default handling.
                return@setOnMenuItemClickListener false
            }
            popup.show()
        }


        /**
         * Rows are recycled and the finished case hides the progress bar, so every bind first
         * makes it visible again.
         */
        override fun bind(data: DownloadLesson) {
            itemView.findViewById<TextView>(ViewIds.tvName).text = data.name
                itemView.findViewById<ProgressBar>(ViewIds.progressBarDownload)
                    .setVisibility(View.VISIBLE)
                if (data.downloadProgress == DownloadStatus.NotStart) {
                    itemView.findViewById<TextView>(ViewIds.tvDownloadProgress).setText(
                        itemView.context.getString(
                            R.string.label_waiting
                        )
                    )
                    itemView.findViewById<TextView>(ViewIds.tvDownloadProgress).textColor = Color.BLACK

                    itemView.findViewById<ProgressBar>(ViewIds.progressBarDownload).setProgress(0)

                } else if (data.downloadProgress == DownloadStatus.Error) {
                    itemView.findViewById<TextView>(ViewIds.tvDownloadProgress).setText(
                        itemView.context.getString(
                            R.string.label_error
                        )
                    )
                    itemView.findViewById<ProgressBar>(ViewIds.progressBarDownload).setProgress(0)
                    itemView.findViewById<TextView>(ViewIds.tvDownloadProgress).textColor = Color.RED


                } else if (data.downloadProgress == DownloadStatus.DownloadSuccess) {
                    itemView.findViewById<TextView>(ViewIds.tvDownloadProgress).setText(
                        itemView.context.getString(
                            R.string.label_downloaded
                        )
                    )
                    itemView.findViewById<TextView>(ViewIds.tvDownloadProgress).textColor = Color.GREEN
                    itemView.findViewById<ProgressBar>(ViewIds.progressBarDownload).setProgress(100)
                    itemView.findViewById<ProgressBar>(ViewIds.progressBarDownload)
                        .setVisibility(View.GONE)


                } else {
                    // Example: downloadProgress 42 shows "42%" in black and fills the bar to 42.
                    itemView.findViewById<TextView>(ViewIds.tvDownloadProgress).textColor = Color.BLACK
                    itemView.findViewById<TextView>(ViewIds.tvDownloadProgress).setText(
                        data.downloadProgress.toString() + "%"
                    )
                    itemView.findViewById<ProgressBar>(ViewIds.progressBarDownload).setProgress(data.downloadProgress)

                }

        }
    }

    /**
     * A linear scan by id that updates only the first match; if getList() is null or no lesson
     * matches, nothing changes.
     */
    fun updateProgress(lessonId: Long, progress: Int) {
        getList()?.size?.let {
            var i = 0
            while (i < it) {
                // Every index below the list size is expected to hold an item.
                val lesson = getItem(i)!!
                if (lesson.id == lessonId) {
                    lesson.downloadProgress = progress
                    notifyItemChanged(i)
                    break
                }
                i++
            }
        }
    }
}
