/*
 * Live-video contract: start takes a streamer id, url and name, and the View binds a streamer by
 * id.
 */
package cn.daltetro.sce.presentation.presenters;

public interface LiveVideoPresenter {

    interface View {
        void bindStreamer(long streamerId);
    }

    void start(long streamerId, String url, String name);
    void stop();

}
