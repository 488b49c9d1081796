// Backend stand-in (stubs/): the state of the app's backend, which can't be had, and the social
// rules that the HTTP routes (Routes.kt) and the socket (Socket.kt) run on. Plain records, kept in
// memory; tests read and seed them through Backend.state.
package stubs.backend

import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID

/** An error that the API answers: 422 with {"errors":{field:[message]}}, or 401 / 403. */
class ApiError(val code: Int, val field: String, val en: String, val ar: String = en) : RuntimeException(en)

fun fail(field: String, en: String, ar: String): Nothing = throw ApiError(422, field, en, ar)

class UserRec(val id: Int, val dialCode: String, val mobile: String, val createdAt: String) {
    var name: String? = null
    var username: String? = null
    var image: String? = null
    var coverImage: String = ""
    var gender: String? = null
    var dob: String? = null
    var level = 1
    /** The default audience of new posts; any value but "public" makes follows wait for approval. */
    var privacy = "public"
    var isReturner = 0
    var password: String? = null
    var blacklisted = false
    var deviceToken: String? = null
    var lastConnectedAt: String = createdAt
    val notificationsOff = mutableSetOf<String>()
}

class TokenRec(val token: String, val userId: Int, var expiresAt: Long) {
    var replaced = false
    var revoked = false
}

class OtpRec(val id: Int, val token: String, val dialCode: String, val mobile: String, val code: String)

class MediaRec(val type: String, val directory: String, val filename: String = "", val extension: String = "",
               val mimeType: String = "", val size: String = "", val duration: String = "", val thumb: String = "",
               val order: Int = 0)

class PostRec(val id: Int, val userId: Int, var message: String, val privacy: String, val except: List<Int>,
              val specific: List<Int>, val media: List<MediaRec>, val localId: String, val createdAt: String,
              val sharedFrom: PostRec?) {
    val likes = mutableListOf<Int>()
    val reports = mutableListOf<Int>()
    var shares = 0
}

class CommentRec(val id: Int, val postId: Int, val parentId: Int?, val userId: Int, val message: String,
                 val media: MediaRec?, val localId: String, val createdAt: String) {
    val likes = mutableListOf<Int>()
}

class MessageRec(val id: Int, val senderId: Int, val receiverId: Int, val message: String, val mediaType: String?,
                 val directory: String?, val filename: String?, val extension: String?, val mimeType: String?,
                 val duration: String?, val originalFilename: String?, val size: String?, val localId: String,
                 val createdAt: String) {
    var readAt: String? = null
}

class NotificationRec(val id: Int, val toUserId: Int, val type: String, val fromUserId: Int, val value: Int,
                      val attribute: String, val en: String, val ar: String, val createdAt: String) {
    var readAt: String? = null
}

class BlockRec(val userId: Int, val blockedId: Int, val reportId: Int?, val remarks: String, val createdAt: String)

/** A request of one user to another (friend invitation or follow of a private account). */
class RequestRec(val fromId: Int, val toId: Int, val createdAt: String)

class ActiRec(val ar: String, val en: String, val type: String)
class LevelRec(val id: Int, val level: Int, val image: String, val chatEnabled: Boolean, val activity: List<ActiRec>)
class ReasonRec(val id: Int, val ar: String, val en: String, val showRemarks: Boolean)
class CountryRec(val id: Int, val name: String, val enName: String, val dialCode: String, val flag: String)

class State {
    // settings a test may change
    var androidVersion = "1.0"
    var iOSVersion = "1.0"
    /** Lifetime of an access token; a refresh is accepted up to refreshWindowSeconds after it. */
    var tokenTtlSeconds = 3600L
    var refreshWindowSeconds = 14 * 24 * 3600L
    /** Set by Backend: the public base of uploaded files (AWS_URL). */
    var filesBase = ""
    /** Called for every event the socket is to send to one user (set by Backend). */
    var emit: (userId: Int, event: String, payload: Map<String, Any?>) -> Unit = { _, _, _ -> }
    /** Called with each OTP issued, as an SMS gateway would send it (main() prints it). */
    var onOtp: (OtpRec) -> Unit = {}
    /** The data of the push message that tells of a notification or chat message (set by Backend). */
    var pushData: (Any) -> Map<String, String> = { emptyMap() }

    val users = linkedMapOf<Int, UserRec>()
    val tokens = linkedMapOf<String, TokenRec>()
    val otps = linkedMapOf<Int, OtpRec>()
    val posts = linkedMapOf<Int, PostRec>()
    val comments = linkedMapOf<Int, CommentRec>()
    val messages = linkedMapOf<Int, MessageRec>()
    val notifications = linkedMapOf<Int, NotificationRec>()
    val blocks = mutableListOf<BlockRec>()
    val friends = linkedMapOf<Pair<Int, Int>, String>()
    val friendRequests = mutableListOf<RequestRec>()
    val follows = linkedMapOf<Pair<Int, Int>, String>()
    val followRequests = mutableListOf<RequestRec>()
    val online = mutableMapOf<Int, Int>()
    /** Push messages handed to the push service (FCM): the device token and the message's data. */
    val pushes = mutableListOf<Pair<String, Map<String, String>>>()
    val notificationTypes = listOf("likePost", "commentPost", "likePostComment", "newPostPublished", "invitationReceived", "userFollowings")

    val levels = (1..5).map { n ->
        LevelRec(n, n, "level$n.png", n >= 2, listOf(
            ActiRec("انشر ${n * 2} منشورات", "Publish ${n * 2} posts", "how"),
            ActiRec("أضف ${n * 3} أصدقاء", "Add ${n * 3} friends", "how"),
            if (n >= 2) ActiRec("تحدث مع أصدقائك", "Chat with your friends", "new")
            else ActiRec("شارك الصور ومقاطع الفيديو", "Share photos and videos", "new")))
    }
    val reasons = listOf(
        ReasonRec(1, "محتوى غير لائق", "Inappropriate content", false),
        ReasonRec(2, "إزعاج", "Spam", false),
        ReasonRec(3, "تنمر", "Bullying", false),
        ReasonRec(4, "سبب آخر", "Other", true))
    val countries = listOf(
        CountryRec(1, "الكويت", "Kuwait", "+965", "🇰🇼"),
        CountryRec(2, "السعودية", "Saudi Arabia", "+966", "🇸🇦"),
        CountryRec(3, "الإمارات", "United Arab Emirates", "+971", "🇦🇪"),
        CountryRec(4, "مصر", "Egypt", "+20", "🇪🇬"),
        CountryRec(5, "الأردن", "Jordan", "+962", "🇯🇴"))

    private var lastId = 0
    private var lastStamp = 0L
    private val random = SecureRandom()

    fun nextId() = ++lastId

    fun now(): String = format(System.currentTimeMillis())

    /** created_at of a listed record: its own second ("yyyy-MM-dd HH:mm:ss" UTC), so paging cursors are exact. */
    fun stamp(): String {
        lastStamp = maxOf(System.currentTimeMillis() / 1000, lastStamp + 1)
        return format(lastStamp * 1000)
    }

    fun format(ms: Long): String =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

    fun user(id: Int?): UserRec = users[id] ?: fail("user_id", "This user does not exist.", "هذا المستخدم غير موجود.")

    // accounts and tokens

    fun addUser(name: String?, username: String? = null, gender: String? = "male", level: Int = 1,
                dialCode: String = "+965", mobile: String = (50000000 + lastId + 1).toString()): UserRec {
        val u = UserRec(nextId(), dialCode, mobile, now())
        u.name = name; u.username = username; u.gender = gender; u.level = level
        if (name != null) { u.dob = "2012-01-01"; u.isReturner = 1 }
        users[u.id] = u
        return u
    }

    fun issueToken(u: UserRec): TokenRec {
        val t = TokenRec(UUID.randomUUID().toString().replace("-", ""), u.id,
            System.currentTimeMillis() + tokenTtlSeconds * 1000)
        tokens[t.token] = t
        return t
    }

    /** The user of a token that the API accepts now: 401 when unknown, replaced or expired, 403 when blacklisted. */
    fun authenticate(token: String?): UserRec {
        val t = tokens[token]
        if (t == null || t.replaced || t.revoked || t.expiresAt < System.currentTimeMillis())
            throw ApiError(401, "token", "Unauthenticated.", "غير مصرح.")
        return checkBlacklist(user(t.userId))
    }

    fun checkBlacklist(u: UserRec): UserRec {
        if (u.blacklisted) throw ApiError(403, "user", "Your account has been blocked.", "تم حظر حسابك.")
        return u
    }

    /** getRefreshToken: a token that is current or expired within the refresh window gets a successor. */
    fun refresh(token: String?): TokenRec {
        val t = tokens[token]
        if (t == null || t.replaced || t.revoked || t.expiresAt + refreshWindowSeconds * 1000 < System.currentTimeMillis())
            throw ApiError(401, "token", "Unauthenticated.", "غير مصرح.")
        checkBlacklist(user(t.userId))
        t.replaced = true
        return issueToken(user(t.userId))
    }

    fun logout(token: String?) { tokens[token]?.revoked = true }

    /** The socket takes a token issued to that user and not logged out (the app keeps its first one). */
    fun socketAllowed(userId: Int?, token: String?): Boolean {
        val t = tokens[token] ?: return false
        return t.userId == userId && !t.revoked && users[userId]?.blacklisted == false
    }

    fun setOnline(userId: Int, connected: Boolean) {
        val n = (online[userId] ?: 0) + if (connected) 1 else -1
        if (n > 0) online[userId] = n else online.remove(userId)
        if (!connected) users[userId]?.lastConnectedAt = now()
    }

    fun login(dialCode: String, mobile: String): OtpRec {
        if (dialCode.isBlank()) fail("dial_code", "The dial code field is required.", "حقل رمز الدولة مطلوب.")
        if (!mobile.matches(Regex("[0-9]{6,15}"))) fail("mobile", "The mobile number is invalid.", "رقم الجوال غير صحيح.")
        users.values.find { it.dialCode == dialCode && it.mobile == mobile }?.let { checkBlacklist(it) }
        val otp = OtpRec(nextId(), UUID.randomUUID().toString(), dialCode, mobile, (1000 + random.nextInt(9000)).toString())
        otps[otp.id] = otp
        onOtp(otp)
        return otp
    }

    /** verifyOtp: signs in (creating the account on first sign-in) and spends the code. */
    fun verifyOtp(id: Int, token: String, code: String): Pair<UserRec, TokenRec> {
        val otp = otps[id]
        if (otp == null || otp.token != token || otp.code != code)
            fail("otp", "The verification code is invalid.", "رمز التحقق غير صحيح.")
        otps.remove(id)
        val u = users.values.find { it.dialCode == otp.dialCode && it.mobile == otp.mobile }
            ?: UserRec(nextId(), otp.dialCode, otp.mobile, now()).also { users[it.id] = it }
        checkBlacklist(u)
        return u to issueToken(u)
    }

    fun checkUsername(u: UserRec, username: String) {
        if (username.isBlank()) fail("username", "The username field is required.", "حقل اسم المستخدم مطلوب.")
        if (users.values.any { it.id != u.id && it.username.equals(username.trim(), true) })
            fail("username", "The username has already been taken.", "اسم المستخدم مستخدم بالفعل.")
    }

    // relations

    private fun key(a: Int, b: Int) = minOf(a, b) to maxOf(a, b)
    fun areFriends(a: Int, b: Int) = friends.containsKey(key(a, b))
    fun friendsOf(id: Int) = friends.keys.mapNotNull { if (it.first == id) it.second else if (it.second == id) it.first else null }
    fun follows(a: Int, b: Int) = follows.containsKey(a to b)
    fun blocked(a: Int, b: Int) = blocks.any { (it.userId == a && it.blockedId == b) || (it.userId == b && it.blockedId == a) }
    fun iBlocked(a: Int, b: Int) = blocks.any { it.userId == a && it.blockedId == b }
    fun invited(from: Int, to: Int) = friendRequests.any { it.fromId == from && it.toId == to }

    private fun notBlocked(me: UserRec, other: UserRec) {
        if (blocked(me.id, other.id)) fail("user_id", "This user is not available.", "هذا المستخدم غير متاح.")
        if (me.id == other.id) fail("user_id", "You can't do this with yourself.", "لا يمكنك القيام بذلك مع نفسك.")
    }

    fun sendRequest(me: UserRec, other: UserRec) {
        notBlocked(me, other)
        if (areFriends(me.id, other.id)) fail("user_id", "You are already friends.", "أنتما صديقان بالفعل.")
        if (invited(other.id, me.id)) return acceptRequest(me, other)
        if (invited(me.id, other.id)) fail("user_id", "The invitation was already sent.", "تم إرسال الدعوة بالفعل.")
        friendRequests += RequestRec(me.id, other.id, now())
        emit(other.id, "invitationReceived", mapOf("from_user_id" to me.id, "to_user_id" to other.id, "room_id" to other.id))
        notify(other.id, "invitationReceived", me, me.id, "user_id", "sent you a friend invitation", "أرسل لك دعوة صداقة")
    }

    fun cancelRequest(me: UserRec, other: UserRec) {
        if (!friendRequests.removeIf { it.fromId == me.id && it.toId == other.id })
            fail("user_id", "There is no invitation to cancel.", "لا توجد دعوة لإلغائها.")
        emit(other.id, "invitationCancelled", mapOf("from_user_id" to me.id, "to_user_id" to other.id, "room_id" to other.id))
    }

    /** Accepts (or rejects) the invitation that `other` sent to me. */
    fun acceptRequest(me: UserRec, other: UserRec, accept: Boolean = true) {
        if (!friendRequests.removeIf { it.fromId == other.id && it.toId == me.id })
            fail("user_id", "There is no invitation from this user.", "لا توجد دعوة من هذا المستخدم.")
        if (accept) friends[key(me.id, other.id)] = now()
        emit(other.id, if (accept) "invitationAccepted" else "invitationRejected",
            mapOf("from_user_id" to other.id, "to_user_id" to me.id, "room_id" to other.id))
    }

    fun befriend(a: UserRec, b: UserRec) { friends[key(a.id, b.id)] = now() }

    fun unfriend(me: UserRec, other: UserRec) {
        if (friends.remove(key(me.id, other.id)) == null) fail("user_id", "You are not friends.", "أنتما لستما صديقين.")
        emit(other.id, "unfriendUser", mapOf("from_user_id" to other.id, "to_user_id" to me.id, "room_id" to other.id))
    }

    fun follow(me: UserRec, other: UserRec) {
        notBlocked(me, other)
        if (follows(me.id, other.id) || followRequests.any { it.fromId == me.id && it.toId == other.id }) return
        if (other.privacy == "public") startFollowing(me, other)
        else followRequests += RequestRec(me.id, other.id, now())
    }

    private fun startFollowing(me: UserRec, other: UserRec) {
        follows[me.id to other.id] = now()
        emit(other.id, "userFollowers", mapOf("user_id" to other.id, "follower_id" to me.id, "followers" to followersOf(other.id).size))
        emit(me.id, "userFollowings", mapOf("user_id" to me.id, "following_id" to other.id, "following" to followingOf(me.id).size))
        notify(other.id, "userFollowings", me, me.id, "user_id", "started following you", "بدأ بمتابعتك")
    }

    fun unfollow(me: UserRec, other: UserRec) {
        val wasFollowing = follows.remove(me.id to other.id) != null
        if (!followRequests.removeIf { it.fromId == me.id && it.toId == other.id } && !wasFollowing)
            fail("user_id", "You are not following this user.", "أنت لا تتابع هذا المستخدم.")
        if (wasFollowing) {
            emit(other.id, "userFollowers", mapOf("user_id" to other.id, "follower_id" to me.id, "followers" to followersOf(other.id).size))
            emit(me.id, "userFollowings", mapOf("user_id" to me.id, "following_id" to other.id, "following" to followingOf(me.id).size))
        }
    }

    /** Accepts or rejects the follow request that user `fromId` sent to me. */
    fun answerFollowRequest(me: UserRec, fromId: Int, accept: Boolean) {
        if (!followRequests.removeIf { it.fromId == fromId && it.toId == me.id })
            fail("id", "There is no follow request from this user.", "لا يوجد طلب متابعة من هذا المستخدم.")
        if (accept) startFollowing(user(fromId), me)
    }

    fun followersOf(id: Int) = follows.keys.filter { it.second == id }.map { it.first }
    fun followingOf(id: Int) = follows.keys.filter { it.first == id }.map { it.second }

    fun block(me: UserRec, other: UserRec, reportId: Int?, remarks: String) {
        notBlocked(me, other)
        if (reportId != null) checkReason(reportId, remarks)
        blocks += BlockRec(me.id, other.id, reportId, remarks, now())
        follows.remove(me.id to other.id); follows.remove(other.id to me.id)
        friendRequests.removeIf { (it.fromId == me.id && it.toId == other.id) || (it.fromId == other.id && it.toId == me.id) }
        followRequests.removeIf { (it.fromId == me.id && it.toId == other.id) || (it.fromId == other.id && it.toId == me.id) }
    }

    fun unblock(me: UserRec, otherId: Int) {
        if (!blocks.removeIf { it.userId == me.id && it.blockedId == otherId })
            fail("user_id", "This user is not blocked.", "هذا المستخدم غير محظور.")
    }

    fun checkReason(reportId: Int, remarks: String): ReasonRec {
        val r = reasons.find { it.id == reportId } ?: fail("report_id", "Please choose a reason.", "يرجى اختيار سبب.")
        if (r.showRemarks && remarks.isBlank()) fail("remarks", "Please write your remarks.", "يرجى كتابة ملاحظاتك.")
        return r
    }

    // posts

    /** Who may see a post: its author, and by its privacy everyone, friends, all friends but some, or some friends. */
    fun canSee(viewerId: Int, p: PostRec): Boolean {
        if (p.userId == viewerId) return true
        if (blocked(viewerId, p.userId)) return false
        val friend = areFriends(viewerId, p.userId)
        return when (p.privacy) {
            "public" -> true
            "friends" -> friend
            "friends_except" -> friend && viewerId !in p.except
            "specific_friends" -> friend && viewerId in p.specific
            else -> false
        }
    }

    fun visiblePost(me: UserRec, id: String?): PostRec {
        val p = posts[id?.toIntOrNull()]
        if (p == null || !canSee(me.id, p)) fail("post_id", "This post is no longer available.", "هذا المنشور لم يعد متاحا.")
        return p
    }

    /** The feed: visible posts of the user, friends and followed users, filtered by a hashtag if given. */
    fun feed(me: UserRec, hashTag: String) = posts.values.filter {
        (it.userId == me.id || areFriends(me.id, it.userId) || follows(me.id, it.userId)) && canSee(me.id, it) &&
            (hashTag.isBlank() || it.message.contains("#" + hashTag.removePrefix("#"), true))
    }

    fun createPost(me: UserRec, privacy: String, except: List<Int>, specific: List<Int>, message: String,
                   media: List<MediaRec>, localId: String, sharedFrom: PostRec? = null): PostRec {
        if (privacy !in listOf("public", "friends", "only_me", "friends_except", "specific_friends"))
            fail("privacy", "The selected privacy is invalid.", "الخصوصية المختارة غير صحيحة.")
        if (privacy == "friends_except" && except.isEmpty() || privacy == "specific_friends" && specific.isEmpty())
            fail("friends", "Please choose friends.", "يرجى اختيار الأصدقاء.")
        if ((except + specific).any { !areFriends(me.id, it) })
            fail("friends", "Only friends can be chosen.", "يمكن اختيار الأصدقاء فقط.")
        if (sharedFrom == null && message.isBlank() && media.isEmpty())
            fail("message", "Write something or add media.", "اكتب شيئا أو أضف وسائط.")
        val p = PostRec(nextId(), me.id, message, privacy, except, specific, media.sortedBy { it.order }, localId, stamp(), sharedFrom)
        posts[p.id] = p
        for (id in users.keys) if (id != me.id && canSee(id, p) && (areFriends(id, me.id) || follows(id, me.id))) {
            emit(id, "newPostPublished", mapOf("post_id" to p.id, "room_id" to id, "user_id" to me.id))
            notify(id, "newPostPublished", me, p.id, "post_id", "published a new post", "نشر منشورا جديدا", p.createdAt)
        }
        return p
    }

    fun share(me: UserRec, original: PostRec, privacy: String, except: List<Int>, specific: List<Int>,
              message: String, localId: String): PostRec {
        val p = createPost(me, privacy, except, specific, message, original.media, localId, original)
        original.shares++
        tell(original, "sharePost", mapOf("post_id" to original.id, "shares" to original.shares))
        return p
    }

    fun deletePost(me: UserRec, p: PostRec) {
        if (p.userId != me.id) fail("post_id", "You can only change your own posts.", "يمكنك تعديل منشوراتك فقط.")
        posts.remove(p.id)
        comments.values.removeIf { it.postId == p.id }
        notifications.values.removeIf { it.attribute == "post_id" && it.value == p.id }
    }

    fun like(me: UserRec, p: PostRec, like: Boolean) {
        if (like == p.likes.contains(me.id)) return
        if (like) p.likes += me.id else p.likes -= me.id
        tell(p, if (like) "likePost" else "dislikePost",
            mapOf("post_id" to p.id, "likes" to p.likes.size, "like_data" to p.likes.toString().replace(" ", ""), "user_id" to me.id))
        if (like) notify(p.userId, "likePost", me, p.id, "post_id", "liked your post", "أعجب بمنشورك")
    }

    fun report(me: UserRec, p: PostRec, reportId: Int, remarks: String) {
        checkReason(reportId, remarks)
        if (p.userId == me.id) fail("post_id", "You can't report your own post.", "لا يمكنك الإبلاغ عن منشورك.")
        if (me.id in p.reports) fail("post_id", "You have already reported this post.", "لقد أبلغت عن هذا المنشور بالفعل.")
        p.reports += me.id
    }

    /** Sends a post event to every connected user who may see the post. */
    private fun tell(p: PostRec, event: String, payload: Map<String, Any?>) {
        for (id in online.keys.toList()) if (canSee(id, p)) emit(id, event, payload)
    }

    // comments

    fun comment(me: UserRec, p: PostRec, parent: CommentRec?, message: String, media: MediaRec?, localId: String): CommentRec {
        if (message.isBlank() && media == null) fail("message", "Write a comment.", "اكتب تعليقا.")
        val c = CommentRec(nextId(), p.id, parent?.id, me.id, message, media, localId, stamp())
        comments[c.id] = c
        if (parent == null) {
            tell(p, "commentPost", mapOf("post_id" to p.id, "comments" to commentsOf(p.id, null).size, "user_id" to me.id))
            notify(p.userId, "commentPost", me, p.id, "post_id", "commented on your post", "علق على منشورك")
        }
        return c
    }

    fun commentsOf(postId: Int, parentId: Int?) = comments.values.filter { it.postId == postId && it.parentId == parentId }

    fun postComment(p: PostRec, id: String?, parent: Int? = null): CommentRec =
        comments[id?.toIntOrNull()]?.takeIf { it.postId == p.id && it.parentId == parent }
            ?: fail("comment_id", "This comment is no longer available.", "هذا التعليق لم يعد متاحا.")

    fun likeComment(me: UserRec, p: PostRec, c: CommentRec, like: Boolean) {
        if (like == c.likes.contains(me.id)) return
        if (like) c.likes += me.id else c.likes -= me.id
        if (like) {
            tell(p, "likePostComment", mapOf("post_id" to p.id, "post_comment_id" to c.id, "likes" to c.likes.size))
            notify(c.userId, "likePostComment", me, p.id, "post_id", "liked your comment", "أعجب بتعليقك")
        }
    }

    // chat

    fun send(me: UserRec, to: UserRec, text: String, mediaType: String?, directory: String?, filename: String?,
             extension: String?, mimeType: String?, duration: String?, originalFilename: String?, size: String?,
             localId: String): MessageRec {
        if (!areFriends(me.id, to.id)) fail("receiver_id", "You can only message your friends.", "يمكنك مراسلة أصدقائك فقط.")
        if (blocked(me.id, to.id)) fail("receiver_id", "You can't message this user.", "لا يمكنك مراسلة هذا المستخدم.")
        if (mediaType == null && text.isBlank()) fail("message", "Write a message.", "اكتب رسالة.")
        if (mediaType != null && filename.isNullOrBlank()) fail("filename", "The file is missing.", "الملف مفقود.")
        val m = MessageRec(nextId(), me.id, to.id, text, mediaType, directory, filename, extension, mimeType, duration,
            originalFilename, size, localId, stamp())
        messages[m.id] = m
        to.deviceToken?.let { pushes += it to pushData(m) }
        return m
    }

    fun conversation(a: Int, b: Int) =
        messages.values.filter { (it.senderId == a && it.receiverId == b) || (it.senderId == b && it.receiverId == a) }

    fun read(me: UserRec, messageId: Int?) {
        val m = messages[messageId]
        if (m == null || m.receiverId != me.id || m.readAt != null)
            fail("message_id", "This message already read or invalid message id", "This message already read or invalid message id")
        m.readAt = now()
    }

    fun readAll(me: UserRec, friendId: Int) {
        val now = now()
        messages.values.filter { it.senderId == friendId && it.receiverId == me.id && it.readAt == null }.forEach { it.readAt = now }
    }

    // notifications

    /** Stores a notification for `to` unless it is the actor, blocked, or switched off by `to`. */
    fun notify(to: Int, type: String, from: UserRec, value: Int, attribute: String, en: String, ar: String, at: String? = null) {
        val target = users[to] ?: return
        if (to == from.id || blocked(to, from.id) || type in target.notificationsOff) return
        val n = NotificationRec(nextId(), to, type, from.id, value, attribute, en, ar, at ?: stamp())
        notifications[n.id] = n
        target.deviceToken?.let { pushes += it to pushData(n) }
    }

    fun unreadNotifications(id: Int) = notifications.values.count { it.toUserId == id && it.readAt == null }

    /** Cursor paging shared by the lists: no cursor gives the newest page, "oldest" the page before it, "newest" all after it. */
    fun <T> page(items: List<T>, createdAt: (T) -> String, cursor: String?, orderBy: String, size: Int): List<T> {
        val sorted = items.sortedBy(createdAt)
        return when {
            cursor.isNullOrEmpty() -> sorted.takeLast(size)
            orderBy == "newest" -> sorted.filter { createdAt(it) > cursor }
            else -> sorted.filter { createdAt(it) < cursor }.takeLast(size)
        }
    }
}
