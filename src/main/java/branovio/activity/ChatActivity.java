/*
 * Runs a chat between a trainer and a customer, and trainer mode decides which side is which.
 * onCreate resolves user and coach from the stored login and the shared AppInstance. It then
 * starts a 15-second message poll, plus a 60-second profile refresh in trainer mode; each loop
 * stops once isClosed is set or its callbacks are removed in finish or onDestroy. Outgoing text,
 * uploaded media, suggested products and plans become InternalChat requests whose
 * other_information holds a timestamped chat built by createBaseChat. Results from other screens
 * come in through onActivityResult and are turned into product, plan or voice messages.
 */
package branovio.activity;

import android.content.Intent;
import android.os.Handler;
import android.view.View;

import branovio.Application;
import branovio.instance.AppInstance;
import branovio.instance.UserInstance;
import branovio.lib.BaseActivity;
import branovio.lib.oracle.Rest;
import branovio.lib.oracle.interfaces.ResultClass;
import branovio.lib.oracle.interfaces.ResultInterface;
import branovio.lib.util.PersianCalendar;
import branovio.model.Coach;
import branovio.model.Filter;
import branovio.model.InternalChat;
import branovio.model.Media;
import branovio.model.Plan;
import branovio.model.Product;
import branovio.model.User;
import branovio.view.ChatView;
import branovio.view.UploadLayout;
import branovio.view.drag.DashBoardView;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;

public class ChatActivity extends BaseActivity {

    /**
     * user is the customer side of the chat and coach the trainer side; which of them comes from
     * the login and which from AppInstance depends on trainer mode.
     */
    public User user;
    public Coach coach;
    private ChatView chatView;
    /**
     * There are separate handlers for the profile loop and the chat loop, so each loop can be
     * cancelled on its own with removeCallbacks.
     */
    private Handler profileHandler = new Handler();
    private Handler chatHandler = new Handler();
    /**
     * Refreshes the customer profile with both flags false, so it only redraws and never
     * navigates, then re-posts itself every 60 seconds; returning early on isClosed ends the loop
     * because nothing is re-posted.
     */
    private Runnable profileRunnable = new Runnable() {
        @Override
        public void run() {
            if (isClosed) {
                return;
            }
            getContact(false, false);
            profileHandler.postDelayed(this, 60000);
        }
    };
    /**
     * The next run is scheduled whether or not the previous request has finished; getMessages
     * itself skips or cancels overlapping requests.
     */
    private Runnable chatRunnable = new Runnable() {
        @Override
        public void run() {
            if (isClosed) {
                return;
            }
            getMessages();
            chatHandler.postDelayed(this, 15000);
        }
    };
    private Rest rest;

    @Override
    public void onCreate() {
        // Any of three checks closes the screen: no logged-in user, trainer mode without a
        // selected customer, or customer mode without a selected coach.
        if (UserInstance.isEmpty(ChatActivity.this)) {
            finish();
            return;
        }
        if (AppInstance.getInstance().getCustomer() == null && Application.isTrainer()) {
            finish();
            return;
        }
        if (AppInstance.getInstance().getCoach() == null && !Application.isTrainer()) {
            finish();
            return;
        }

        // A trainer chats with the selected customer as the logged-in user's coach; a customer
        // chats as themselves with the selected coach.
        if (Application.isTrainer()) {
            user = AppInstance.getInstance().getCustomer();
            coach = UserInstance.getUser(context).getCoach();
        } else {
            user = UserInstance.getUser(context);
            coach = AppInstance.getInstance().getCoach();
        }
        // Must run before the loops start, because both runnables and updateUser use chatView,
        // which createViewObject creates.
        setContentView();
        // Only the trainer refreshes the customer profile periodically; the customer side just
        // redraws from the user already known.
        if (Application.isTrainer()) {
            profileHandler.post(profileRunnable);
        } else {
            chatView.updateUser();
        }
        // Removing first leaves exactly one pending chat poll even if one was already queued.
        chatHandler.removeCallbacks(chatRunnable);
        chatHandler.post(chatRunnable);
        // Result code 1 goes back to the caller; CoachActivity answers code 1 on its REDIRECT
        // results by calling setService(true).
        setResult(1);
    }

    @Override
    public View createViewObject() {
        // Assigning the field here is what makes chatView usable by every other method.
        return chatView = new ChatView(this);
    }

    @Override
    public void finish() {
        // Callbacks are removed both here and in onDestroy, so the loops stop whether the screen
        // is closed by code or destroyed by the system.
        chatHandler.removeCallbacks(chatRunnable);
        profileHandler.removeCallbacks(profileRunnable);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        chatHandler.removeCallbacks(chatRunnable);
        profileHandler.removeCallbacks(profileRunnable);
        super.onDestroy();
    }

    /**
     * Does nothing while the view reports a request in flight, and cancels an earlier unfinished
     * request so only the newest fetch updates the view.
     */
    private void getMessages() {
        if (chatView.isRequesting) {
            return;
        }
        if (rest != null && !rest.isCanceled()) {
            rest.cancel();
        }
        // The filter carries only the other party's id: user_id when a trainer reads a customer's
        // chat, coach_id when a customer reads the coach's chat.
        final Filter filter = new Filter();
       ResultInterface r = new ResultInterface() {
            @Override
            public void onBefore() {
                chatView.setRefreshing(true);
            }

            @Override
            public void onResult(String data) {
                InternalChat c = GSON.fromJson(data, InternalChat.class);
                // Messages are added only when the parsed response has data and a message list;
                // otherwise the view is left as it was, but the indicators are still reset.
                if (c != null && c.getData() != null && c.getData().getMessages() != null) {
                    chatView.addToStack(c.getData().getMessages());
                }
                // The refresh indicator is cleared one second later, while the progress state is
                // cleared at once.
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        chatView.setRefreshing(false);
                    }
                }, 1000);
                chatView.setProgressState(false);
            }

            @Override
            public void onError(String message) {
                chatView.setRefreshing(false);
            }

            @Override
            public void onConnection() {
                chatView.setRefreshing(false);
            }

            // A retry repeats the whole fetch, including the isRequesting check and the cancel of
            // any pending request.
            @Override
            public void onRetry() {
                getMessages();
            }
        };
        if (Application.isTrainer()) {
           filter.setUser_id(user.getUser_id());
            rest = oracle().getMessages(r, filter);
        } else {
            filter.setCoach_id(coach.getCoach_id());
            rest = oracle().getCoachMessages(r, filter);
        }
    }

    /**
     * Uploads the local file first and sends a chat message only once the server returns an
     * image_address. The message data is the two-element array {local path, remote link} that
     * createBaseChat expects for IMAGE and VOICE. An empty ResultClass is passed, so the send
     * result is not used further.
     */
    public void uploadFile(final String path, final ChatType type) {
        UploadLayout.upload(context, new ResultClass() {
            @Override
            public void onResult(String data) {
                Media media = GSON.fromJson(data, Media.class);
                if (media != null && media.getData() != null && media.getData().getImage_address() != null) {
                    sendMessage(new String[]{path, media.getData().getImage_address()}, type, new ResultClass());
                }
            }

            @Override
            public void onRetry() {
                uploadFile(path, type);
            }
        }, path);
    }

    /**
     * A String becomes the message_body of a text message; any other data, such as the path/link
     * array, leaves the body empty and relies on other_information. The message is added to the
     * view in onBefore, before the server answers, and a successful send reloads messages through
     * getMessages.
     */
    public void sendMessage(final Object data, final ChatType chatType, final ResultClass resultClass) {
        final InternalChat filter = new InternalChat();
        filter.setOther_information(createBaseChat(data, chatType));
        if (data instanceof String) {
            filter.setMessage_body((String) data);
        } else {
            filter.setMessage_body("");
        }
        ResultInterface r = new ResultInterface() {
            @Override
            public void onBefore() {
                chatView.setRefreshing(true);
                chatView.addToStack(filter);
            }

            @Override
            public void onResult(String data) {
                chatView.setRefreshing(false);
                resultClass.onResult(data);
                getMessages();
            }

            @Override
            public void onError(String message) {
                chatView.setRefreshing(false);
                showError(this, message);
            }

            @Override
            public void onConnection() {
                chatView.setRefreshing(false);
                showConnection(this);
            }

            @Override
            public void onRetry() {
                sendMessage(data, chatType, resultClass);
            }
        };
        // Mirrors getMessages: a trainer addresses the customer by user_id, a customer addresses
        // the coach by coach_id.
        if (Application.isTrainer()) {
            filter.setUser_id(user.getUser_id());
            oracle().sendMessage(r, filter);
        } else {
            filter.setCoach_id(coach.getCoach_id());
            oracle().sendCoachMessage(r, filter);
        }
    }

    /**
     * Stamps the message with the current time three ways: epoch millis, a Persian date string and
     * an HH:mm time. The type is stored as the ChatType ordinal, so reordering the enum changes
     * the stored values. For IMAGE and VOICE, data must be a String[] with the local path at index
     * 0 and the uploaded link at index 1; other types ignore data.
     */
    private InternalChat createBaseChat(final Object data, final ChatType type) {
        final Calendar c = Calendar.getInstance();
        // The month and day go into the date string without zero-padding, unlike the time below.
        PersianCalendar persianCalendar = new PersianCalendar(c);
        // Persian date with a two-digit year
        String date = persianCalendar.getYear() - 1300 + "/" + persianCalendar.getMonth() + "/" + persianCalendar.getDay();
        // For example, 9:05 becomes "09:05" through padTwoDigits, while 14:30 stays "14:30".
        final String time = padTwoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":" + padTwoDigits(c.get(Calendar.MINUTE));
        InternalChat filter = new InternalChat();
        filter.setTimeStamp(c.getTimeInMillis());
        filter.setDate(date);
        filter.setTime(time);
        filter.setType(type.ordinal());
        if (type == ChatType.IMAGE || type == ChatType.VOICE) {
            String[] pathLink = ((String[]) data);
            File mediaFile = new File(pathLink[0]);
            // File.length returns 0 for a missing file, so the size alone does not show that the
            // file exists.
            filter.setSize(mediaFile.length());
            filter.setName(mediaFile.getName());
            filter.setPath(mediaFile.getAbsolutePath());
            filter.setLink(pathLink[1]);
            if (type == ChatType.IMAGE) {
                // Only images get dimensions read from the file.
                filter.setDimen(mediaFile);
            }
        }
        return filter;
    }

    /**
     * Adds a leading zero below 10, so 7 gives "07", while 10 and above pass through unchanged.
     */
    private String padTwoDigits(final int value) {
        if (value < 10) {
            return "0" + value;
        }
        return String.valueOf(value);
    }

    /**
     * Reloads the selected customer's profile and copies chosen fields onto the existing user
     * object instead of replacing it. With isToTrain false it only redraws the view. With
     * isToTrain true it opens PlanActivity for the food plan when isToFood is set, or the sport
     * plan otherwise; if that plan's id is null it only shows a toast. isToFood has no effect
     * without isToTrain.
     */
    public void getContact(final boolean isToTrain, final boolean isToFood) {
        final Filter filter = new Filter();
        filter.setUser_id(user.getUser_id());
        oracle().getCustomerProfile(new ResultInterface() {
            @Override
            public void onBefore() {

            }

            @Override
            public void onResult(String data) {
                final User u = GSON.fromJson(data, User.class);
                if (u != null && u.getData() != null) {
                    user.setLast_activity_date(u.getData().getLast_activity_date());
                    user.setUsername(u.getData().getUsername());
                    user.setProgram_id(u.getData().getProgram_id());
                    user.setProgram_title(u.getData().getProgram_title());

                    user.setFood_program_title(u.getData().getFood_program_title());
                    user.setFood_program_id(u.getData().getFood_program_id());

                    user.setCoach_info(u.getData().getCoach_info());
                    chatView.updateUser();
                    if (isToTrain) {
                        if (!isToFood) {
                            if (user.getProgram_id() == null) {
                                context.toast("برنامه ای ارسال نشده است");
                                return;
                            }
                        } else {
                            if (user.getFood_program_id() == null) {
                                context.toast("برنامه ای ارسال نشده است");
                                return;
                            }
                        }
                        // The plan and its type reach PlanActivity through the shared AppInstance,
                        // so both are set before the redirect.
                        Plan p = new Plan();
                        if (isToFood) {
                            p.setProgram_title(user.getFood_program_title());
                            p.setProgram_id(user.getFood_program_id());
                            AppInstance.getInstance().setPlanType(PlanActivity.Type.FOOD);
                        } else {
                            p.setProgram_title(user.getProgram_title());
                            p.setProgram_id(user.getProgram_id());
                            AppInstance.getInstance().setPlanType(PlanActivity.Type.SPORT);
                        }
                        AppInstance.getInstance().setPlan(p);
                        context.redirect(PlanActivity.class);
                    }
                }
            }

            @Override
            public void onError(String message) {
                showError(this, message);
            }

            @Override
            public void onConnection() {
                showConnection(this);
            }

            @Override
            public void onRetry() {
                getContact(isToTrain, isToFood);
            }
        }, filter);
    }

    /**
     * Both request types carry their payload in the intent's action string. For REDIRECT, the same
     * JSON is tried first as a product array and then as a single plan. Each parse has its own try
     * block, so a failure in one does not stop the other, and each one that yields usable data is
     * sent.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REDIRECT && resultCode == RESULT_OK && data != null && data.getAction() != null) {
            try {
                Product[] product = GSON.fromJson(data.getAction(), Product[].class);
                if (product != null && product.length > 0) {
                    sendProducts(product);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
            try {
                Plan plan = GSON.fromJson(data.getAction(), Plan.class);
                if (plan != null && plan.getProgram_id() != null) {
                    sendPlan(plan);
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } else if (requestCode == DashBoardView.VOICE_REQUEST && resultCode == RESULT_OK && data != null && data.getAction() != null) {
            // For voice, the action string is a file path, and nothing is uploaded if the file is
            // missing.
            File mediaFile = new File(data.getAction());
            if (mediaFile.exists()) {
                uploadFile(mediaFile.getAbsolutePath(), ChatType.VOICE);
            }
        }
    }

    /**
     * Sends the products as a SUGGEST chat to the current customer with a fixed body. Products
     * that are null or have a null id are skipped. It uses the blocking wait dialog instead of the
     * chat refresh indicator.
     */
    private void sendProducts(final Product[] product) {
        InternalChat internalChat = new InternalChat();
        internalChat.setOther_information(new InternalChat());
        internalChat.setUser_id(user.getUser_id());

        ArrayList<String> ids = new ArrayList<>();
        for (Product p : product) {
            if (p != null && p.getProduct_id() != null) {
                ids.add(p.getProduct_id());
            }
        }

        // If every entry was skipped, an empty id array is still sent.
        internalChat.setProduct_ids(ids.toArray(new String[ids.size()]));
        internalChat.setOther_information(createBaseChat(product, ChatType.SUGGEST));
        internalChat.setMessage_body("این محصولات رو از فروشگاه دمبل خریداری کنید\n\nبرای مشاهده وارد بخش مکمل های پیشنهادی شوید.");
        context.oracle().pickProduct(new ResultInterface() {
            @Override
            public void onBefore() {
                showWait();
            }

            @Override
            public void onResult(String data) {
                hideDialog();
                toast("محصولات پیشنهادی ارسال شد");
            }

            @Override
            public void onError(String message) {
                showError(this, message);
            }

            @Override
            public void onConnection() {
                showConnection(this);
            }

            @Override
            public void onRetry() {
                sendProducts(product);
            }
        }, internalChat);
    }

    /**
     * isFood picks both the body label and the endpoint (food or sport program). On success the
     * customer profile is reloaded, so the view shows the program ids after the new plan.
     */
    private void sendPlan(final Plan plan) {
        final InternalChat c = new InternalChat();
        c.setOther_information(new InternalChat());
        c.setUser_id(user.getUser_id());
        c.setProgram_id(plan.getProgram_id());
        c.setOther_information(createBaseChat(plan, ChatType.PLAN));
        c.setMessage_body(plan.isFood() ? "برنامه غذایی" : "برنامه ورزشی");
        ResultInterface r = new ResultInterface() {
            @Override
            public void onBefore() {
                showWait();
            }

            @Override
            public void onResult(String data) {
                hideDialog();
                toast("برنامه ارسال شد");
                getContact(false, false);
            }

            @Override
            public void onError(String message) {
                showError(this, message);
            }

            @Override
            public void onConnection() {
                showConnection(this);
            }

            @Override
            public void onRetry() {
                sendPlan(plan);
            }
        };
        if (plan.isFood()) {
            oracle().pickFoodProgram(r, c);
        } else {
            oracle().pickSportProgram(r, c);
        }
    }

    /**
     * A message update notification restarts the chat poll at once and resets its 15-second cycle.
     */
    @Override
    public void updateMessage() {
        super.updateMessage();
        try {
            chatHandler.removeCallbacks(chatRunnable);
            chatHandler.post(chatRunnable);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }


    /**
     * Declaration order matters, because createBaseChat stores the ordinal as the message type.
     */
    public enum ChatType {
        TEXT, VOICE, IMAGE, SUGGEST, PLAN
    }
}
