/*
 * Runs the Room helper objects (PostMethods, MessageMethods, FriendsMethods, NotificationMethods
 * and CountryMethods) against the db from AppTest. Each test registers a listener, waits for its
 * first answer on the empty table, then makes changes and polls until the listener's latest value
 * reflects them. One registration keeps receiving answers, so it observes the whole run of
 * inserts, updates and deletes. All subscriptions share one CompositeDisposable that is cleared
 * after each test. Two tests install an RxJava error handler to show that failing writes never
 * reach it.
 */
package com.taltadex.kidzoon.Room

import com.google.gson.Gson
import com.taltadex.kidzoon.AppTest
import com.taltadex.kidzoon.Listeners.OnPostListener
import com.taltadex.kidzoon.Room.DbMethods.CountryMethods
import com.taltadex.kidzoon.Room.DbMethods.FriendsMethods
import com.taltadex.kidzoon.Room.DbMethods.MessageMethods
import com.taltadex.kidzoon.Room.DbMethods.NotificationMethods
import com.taltadex.kidzoon.Room.DbMethods.PostMethods
import com.taltadex.kidzoon.Room.Listeners.CountryListener
import com.taltadex.kidzoon.Room.Listeners.FriendListeners
import com.taltadex.kidzoon.Room.Listeners.MessageListeners
import com.taltadex.kidzoon.Room.Listeners.NotificationListeners
import com.taltadex.kidzoon.models.Country
import com.taltadex.kidzoon.models.Friend
import com.taltadex.kidzoon.models.Message
import com.taltadex.kidzoon.models.NotificationData
import com.taltadex.kidzoon.models.Post
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The DbMethods on the real Room database: what the listeners get back after each change. */
class DbMethodsTest : AppTest() {
    /**
     * Holds the subscriptions the methods add. Clearing it after each test stops a listener from
     * firing into the next test.
     */
    private val disposable = CompositeDisposable()

    @After
    fun dispose() = disposable.clear()

    /** The last answer a listener got; "none" until the first one. */
    private class Last<T> { var value: Any? = "none" }

    private fun post(id: Int, userId: Int, message: String) = Post().also { it.id = id; it.userId = userId; it.message = message; it.likes = 0 }

    @Test
    fun postsComeBackNewestFirstAndFollowUpdatesAndDeletes() {
        val last = Last<List<Post>?>()
        PostMethods.getAllPost(disposable, db, object : OnPostListener {
            override fun onGetAllPost(list: List<Post>?) { last.value = list }
        })
        // An empty table answers null, not an empty list. The wait therefore uses the "none"
        // marker, and the next line checks for null.
        idleUntil("empty table answer") { last.value != "none" }
        assertNull("an empty table answers null", last.value)

        PostMethods.insertPost(db, disposable, arrayListOf(post(1, 10, "one"), post(2, 10, "two"), post(3, 11, "three")))
        idleUntil("three posts") { (last.value as? List<*>)?.size == 3 }
        @Suppress("UNCHECKED_CAST") fun posts() = last.value as List<Post>
        // Newest first here means descending id, so 3, 2, 1.
        assertEquals(listOf(3, 2, 1), posts().map { it.id })

        // Each update targets post 2 by id. updateLikes also stores a JSON-style list of liker ids
        // next to the count.
        PostMethods.updateLikes(db, disposable, 2, 5, "[10]")
        PostMethods.updateCommentCount(db, disposable, 2, 4)
        PostMethods.updateShareCount(db, disposable, 2, 3)
        PostMethods.updatePostMessage(db, disposable, 2, "edited")
        idleUntil("post 2 updated") { posts().single { it.id == 2 }.let { it.likes == 5 && it.comments == 4 && it.shares == 3 && it.message == "edited" } }

        // Posts 1 and 2 belong to user 10, so only post 3 remains.
        PostMethods.deletePostsByUserId(db, 10)
        idleUntil("user 10's posts gone") { posts().map { it.id } == listOf(3) }
        PostMethods.insertPost(db, disposable, post(4, 12, "four"))
        PostMethods.deletePost(db, 3)
        idleUntil("post 3 gone") { posts().map { it.id } == listOf(4) }
        // Called with no post id, deletePost empties the table, and the listener is answered with
        // null again.
        PostMethods.deletePost(db)
        idleUntil("table emptied") { last.value == null }
    }

    /** Runs the block with RxJava's global error handler (a crash on a device) counting what reaches it. */
    private fun assertNoCrash(block: () -> Unit) {
        val crashes = mutableListOf<Throwable>()
        // The handler collects errors instead of failing at once. The block must do its own
        // waiting before the list is checked.
        RxJavaPlugins.setErrorHandler { crashes += it }
        try {
            block()
            assertEquals(listOf<Throwable>(), crashes)
        } finally {
            // The reset runs in finally so the collecting handler never carries over into later
            // tests, even when the assertion fails.
            RxJavaPlugins.reset()
        }
    }

    @Test
    fun aPostTheTableRefusesIsNoCrash() = assertNoCrash {
        val last = Last<List<Post>?>()
        PostMethods.getAllPost(disposable, db, object : OnPostListener {
            override fun onGetAllPost(list: List<Post>?) { last.value = list }
        })
        // strMedia is NOT NULL in the table; the next insert runs after this one on the same scheduler
        PostMethods.insertPost(db, disposable, Gson().fromJson("{\"id\":1,\"strMedia\":null}", Post::class.java))
        PostMethods.insertPost(db, disposable, post(2, 10, "two"))
        // A list of size one shows that the refused row was not stored and that the insert after
        // it still ran.
        idleUntil("the next post stored") { (last.value as? List<*>)?.size == 1 }
    }

    @Test
    fun messagesOfOneConversationInBothDirections() {
        val last = Last<MutableList<Message>?>()
        // Asks for the conversation of users 2 and 1, which covers messages in either direction.
        // Message 3, from user 1 to user 3, is left out, so m1, m2 and m4 come back.
        MessageMethods.getAllMessages(disposable, db, 2, 1, object : MessageListeners {
            override fun onGetAllMessages(messages: MutableList<Message>?) { last.value = messages }
        })
        idleUntil("empty answer") { last.value != "none" }
        assertNull(last.value)
        fun msg(id: Int, from: Int, to: Int) = Message().also { it.id = id; it.senderId = from; it.receiverId = to; it.message = "m$id" }
        MessageMethods.insertMessageList(db, listOf(msg(1, 1, 2), msg(2, 2, 1), msg(3, 1, 3)))
        MessageMethods.insertMessage(db, msg(4, 2, 1))
        idleUntil("the conversation of 1 and 2") { (last.value as? List<*>)?.size == 3 }
        @Suppress("UNCHECKED_CAST")
        assertEquals(listOf("m1", "m2", "m4"), (last.value as List<Message>).map { it.message })
        // Only the conversation of 1 and 2 is removed. Message 3 stays, but this listener's query
        // now matches nothing, so it answers null.
        MessageMethods.deleteAllMessageById(db, 1, 2)
        idleUntil("conversation deleted") { last.value == null }
    }

    @Test
    fun friendsOrderedByLastMessageWithUnreadCountsAndBlockState() {
        val last = Last<MutableList<Friend>?>()
        var unread = -1
        val listener = object : FriendListeners {
            override fun onGetAllFriends(friends: MutableList<Friend>?) { last.value = friends }
            override fun onGetUnreadCount(unreadCount: Int) { unread = unreadCount }
        }
        FriendsMethods.getAllFriends(disposable, db, listener)
        idleUntil("empty answer") { last.value != "none" }
        assertNull(last.value)
        fun friend(id: Int, at: String) = Friend().also { it.id = id; it.name = "f$id"; it.createdAt = at; it.unreadCount = 2; it.iBlocked = 0 }
        FriendsMethods.insertFriendList(db, listOf(friend(1, "2020-01-01 10:00:00"), friend(2, "2020-01-02 10:00:00")))
        @Suppress("UNCHECKED_CAST") fun friends() = (last.value as? List<Friend>).orEmpty()
        // Friends are ordered by createdAt, newest first, so friend 2 (January 2) comes before
        // friend 1.
        idleUntil("two friends") { friends().map { it.id } == listOf(2, 1) }

        // This stores the last message and its time on friend 1. The later time of January 3 moves
        // friend 1 to the top.
        FriendsMethods.updateLastMessage(db, "hello", "2020-01-03 10:00:00", 1)
        idleUntil("friend 1 moves up with its last message") { friends().map { it.id } == listOf(1, 2) && friends()[0].strMessage == "hello" }
        // The argument order is value first, then friend id. Friend 1's unread count becomes 0,
        // and friend 2, now second in the list, is marked as blocked.
        FriendsMethods.updateUnreadCount(db, 0, 1)
        FriendsMethods.updateBlockStatus(db, 1, 2)
        idleUntil("count and block stored") { friends()[0].unreadCount == 0 && friends()[1].iBlocked == 1 }
        // Friend 2's count was never changed, so it still reads the 2 it was inserted with.
        FriendsMethods.getUnreadCount(disposable, db, 2, listener)
        idleUntil("unread count of friend 2") { unread == 2 }

        FriendsMethods.deleteFriend(db, 2)
        idleUntil("friend 2 gone") { friends().map { it.id } == listOf(1) }
        FriendsMethods.deleteAllFriend(db)
        idleUntil("all gone") { last.value == null }
    }

    @Test
    fun notificationsNewestFirstUntilCleared() {
        val last = Last<List<NotificationData>?>()
        NotificationMethods.all(disposable, db, object : NotificationListeners {
            override fun onGetNotifications(notifications: List<NotificationData>?) { last.value = notifications }
        })
        idleUntil("empty answer") { last.value != "none" }
        assertNull(last.value)
        NotificationMethods.insertNotification(db, (1..3).map { n -> NotificationData().also { it.id = n; it.notifyType = "likePost" } })
        @Suppress("UNCHECKED_CAST")
        idleUntil("three, newest first") { (last.value as? List<NotificationData>)?.map { it.id } == listOf(3, 2, 1) }
        NotificationMethods.deleteAll(db)
        idleUntil("cleared") { last.value == null }
    }

    @Test
    fun aFailedInsertOfMessagesOrNotificationsIsNoCrash() = assertNoCrash {
        // Both tables are dropped so every following insert fails inside Room.
        db.openHelper.writableDatabase.run { execSQL("DROP TABLE tbl_messages"); execSQL("DROP TABLE tbl_notification") }
        MessageMethods.insertMessageList(db, listOf(Message()))
        MessageMethods.insertMessage(db, Message())
        NotificationMethods.insertNotification(db, listOf(NotificationData()))
        // The inserts run off the test thread. The fixed sleep and the idle let them finish and
        // report any error before the crash list is checked.
        Thread.sleep(1000)
        idleFor(100)
    }

    @Test
    fun countriesStoredAndCleared() {
        val last = Last<List<Country>?>()
        CountryMethods.getAllCountries(disposable, db, object : CountryListener {
            override fun onGetAllCountries(countries: List<Country>?) { last.value = countries }
            override fun onCountryClickListener(country: Country) {}
        })
        idleUntil("empty answer") { last.value != "none" }
        // The two countries come back in the order they were inserted, checked by their dial
        // codes.
        CountryMethods.insertCountryList(db, listOf(Country("+965", "Kuwait", "KW", 1, "الكويت"), Country("+966", "Saudi Arabia", "SA", 2, "السعودية")))
        @Suppress("UNCHECKED_CAST")
        idleUntil("two countries") { (last.value as? List<Country>)?.map { it.dial_code } == listOf("+965", "+966") }
        CountryMethods.deleteCountry(db)
        idleUntil("cleared") { last.value == null }
    }
}
