/*
 * Base screen for lesson lists built from a remote web page. initViews reads the link and title
 * from the arguments and starts loadLessons. loadLessons downloads the page with Jsoup on an IO
 * thread and stores it in document. It lets the subclass turn the page into items through
 * parseLessons, then hands them to the adapter on the main thread. loadTitleIfMissing reads the
 * stored document, so it only works after the download. The text helpers serve subclass parsers,
 * and Factory picks the subclass by ParseMode and packs the arguments that initViews reads.
 */
package com.kp.elloenglish.v2.ui.lesson_list

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import com.afollestad.materialdialogs.MaterialDialog
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.ToastUtils
import com.kp.ello_english_study.R
import com.kp.elloenglish.lessons.games.GamesListFragment
import com.kp.elloenglish.actions.adapter.ActionItem
import com.kp.elloenglish.actions.adapter.BaseActionListFragment
import com.kp.elloenglish.v2.ui.new_grammar_tutorial.remote.RemoteGrammarTutorialFragment
import com.kp.elloenglish.v2.ui.subscription.UpgradeActivity
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import org.jsoup.Jsoup
import org.jsoup.nodes.Document
import org.jsoup.nodes.Element
import org.jsoup.nodes.Node
import org.jsoup.nodes.TextNode

abstract class LessonListFragment : BaseActionListFragment() {

    /**
     * Set in initViews before loadLessons runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var lessonLink: String
    private var lessonTitle: String? = ""
    /**
     * Holds the last downloaded page; it is written on an IO thread in loadLessons and read by
     * loadTitleIfMissing.
     */
    var document: Document? = null

    override fun initViews(rootView: View, savedInstanceState: Bundle?) {
        super.initViews(rootView, savedInstanceState)

        lessonLink = arguments?.getString("lesson_link") ?: ""
        lessonTitle = arguments?.getString("lesson_title") ?: ""
        (requireActivity() as LessonListActivity).supportActionBar?.title = lessonTitle

        loadLessons()
    }

    override fun getActions(): MutableList<ActionItem> {
        // There are no built-in actions; the list is filled only by loadLessons.
        return ArrayList()
    }

    /**
     * Runs on an IO thread; a throw here fails the whole load and ends in the error toast.
     */
    abstract fun parseLessons(document: Document): List<ActionItem>

    // Collects the text of the child nodes after the last <br>
    protected fun getTrailingText(selectedElement: Element?): String {
        var ret = ""
        if (selectedElement == null || selectedElement.childNodes() == null) {
            return ret
        }
        var node: Node? = null
        // The loop walks backwards and prepends each text, so the result keeps document order; for
        // example, children "a", <br>, "b", <b>c</b> give "b c".
        var i = selectedElement.childNodes().size - 1
        while (i >= 0) {
            node = selectedElement.childNodes()[i]
            if (node.nodeName() == "br")
                break
            else if (node is Element || node is TextNode) {
                // Other node kinds, such as comments, are skipped without ending the scan.
                val text = (node as? TextNode)?.text() ?: (node as? Element)?.text()
                ret = "$text $ret"
            }
            i--
        }
        return ret.trim()
    }

    // Collects the text of the child nodes before the first <br>; the last child is never read
    protected fun getLeadingText(selectedElement: Element?): String {
        var ret = ""
        if (selectedElement == null || selectedElement.childNodes() == null) {
            return ret
        }
        var node: Node? = null
        var i = 0
        // With no <br>, children "x" then "y" give only "x", because the bound stops before the
        // final index.
        val n = selectedElement.childNodes().size - 1
        while (i < n) {
            node = selectedElement.childNodes().get(i)
            if (node.nodeName() == "br")
                break
            else if (node is Element || node is TextNode) {
                val text = (node as? TextNode)?.text() ?: (node as? Element)?.text()
                ret += " $text"
            }
            i++
        }

        return ret.trim()
    }

    // Collects the trailing text nodes up to the last element child
    protected fun getTrailingTextNodes(selectedElement: Element?): String {
        var ret = ""
        if (selectedElement == null || selectedElement.childNodes() == null) {
            return ret
        }
        var node: Node?
        var i = selectedElement.childNodes().size - 1
        while (i >= 0) {
            node = selectedElement.childNodes()[i]
            // Comments are passed over and only an element stops the scan; for example, <a>T</a>,
            // "foo", a comment, "bar" give "foo bar".
            if (node is TextNode)
                ret = "${node.text()} $ret"
            else if (node is Element)
                break
            i--
        }
        return ret.trim()
    }

    protected fun loadLessons() {
        // The fetch runs inside the callable, so it happens on the subscribeOn IO scheduler, and
        // document is set before any later step reads it.
        val disposable = Single.fromCallable {
            document = Jsoup.connect(lessonLink).get()
            return@fromCallable document!!
        }.observeOn(AndroidSchedulers.mainThread())
                .doOnSuccess {
                    // Runs on the main thread; the title lookup runs as its own subscription, so a
                    // failure there is only logged and does not affect the list.
                    loadTitleIfMissing()
                }
                .observeOn(Schedulers.io())
                .map {
                    // Parsing is moved back to an IO thread.
                    parseLessons(it)
                }
                .map {
                    // Drop the leading "printable lesson" entry
                    if (it.isNotEmpty()) {
                        // Only the first item is checked, case-insensitively; for example, names
                        // ["Printable Lesson", "Unit 1"] become ["Unit 1"].
                        if (it[0].name?.equals("printable lesson", true) == true) {
                            return@map it.subList(1, it.size)
                        } else return@map it
                    } else return@map it
                }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe {
                    // Progress is shown on subscribe and hidden by doFinally after success, error
                    // or disposal.
                    showProgress()
                }
                .doFinally {
                    hideProgress()
                }
                .subscribe(
                        { result ->
                            getAdapter()?.setItems(result)
                        },
                        { t ->
                            LogUtils.w(t)
                            // Network errors, a missing page section and parser throws all end
                            // here, and the adapter's current items stay unchanged.
                            ToastUtils.showShort("Loading lessons failed! Please try it again.")
                        }
                )
        // Added to getDisposables() together with the fragment's other subscriptions.
        getDisposables().add(disposable)
    }

    protected open fun loadTitleIfMissing() {
        // A title passed in the arguments takes priority over the page heading.
        if (!TextUtils.isEmpty(lessonTitle))
            return
        val disposable = Single.fromCallable {

            // A null document gives an empty title; a page without "main" or "lesson1title" throws
            // on get(0), and that error is only logged.
            document?.getElementsByClass("main")?.get(0)?.getElementsByClass("lesson1title")?.get(0)?.text() ?: ""
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { result ->
                            (requireActivity() as LessonListActivity).supportActionBar?.title = result
                        },
                        { t ->
                            LogUtils.w(t)
                        }
                )
        getDisposables().add(disposable)
    }

    protected fun showUpgradeDialog(limitInDays: Int) {
        MaterialDialog(requireActivity()).show {
            title(R.string.dialog_new_feature_limited_title)
            // limitInDays fills the message format; the positive button opens UpgradeActivity.
            message(text = getString(R.string.dialog_new_feature_limited_mess, limitInDays))
            negativeButton(R.string.label_cancel)
            positiveButton(R.string.label_start_free_trial) {
                startActivity(Intent(requireActivity(), UpgradeActivity::class.java))
            }
        }
    }

    companion object Factory {
        fun create(lessonLink: String, title: String, parsingType: ParseMode): LessonListFragment {
            // Any ParseMode not listed here falls through to MobileLessonList.
            val fragment: LessonListFragment = when (parsingType) {
                ParseMode.PARSE_GRID -> GridLessonListFragment()
                ParseMode.PARSE_SIX_PICS_GAME -> GamesListFragment()
                ParseMode.PARSE_NEW_GRAMMAR_TUTORIAL -> RemoteGrammarTutorialFragment()
                ParseMode.PARSE_MIXER_LIST -> MixerLessonListFragment()
                ParseMode.PARSE_VIDEO_TABLE_LIST -> TableLessonList()
                ParseMode.PARSE_NEWS_ACADEMY -> GatedLessonList()
                else -> MobileLessonList()
            }
            // These keys must match the ones initViews reads; otherwise the link and title arrive
            // empty.
            val args = Bundle()
            args.putString("lesson_link", lessonLink)
            args.putString("lesson_title", title)
            fragment.arguments = args
            return fragment
        }
    }

}
