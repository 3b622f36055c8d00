import com.torlelin.manager.api.ManagerFileType;
import com.torlelin.manager.api.ManagerPublisher;
import com.torlelin.manager.api.ManagerPublisherFactory;
import com.torlelin.manager.api.StringContent;

/**
 * The README's example of the publishing API: creates a test on the server named by manager.url,
 * with the credentials of manager.user and manager.password, and publishes a property, a file and
 * the result.
 */
public class PublishExample {
    public static void main(String[] args) {
        ManagerPublisher publisher = ManagerPublisherFactory.createFromEnvironment("example test");
        publisher.addProperty("device.os", "iOS");
        publisher.addFile("notes.txt", new StringContent("published by the example"), ManagerFileType.text);
        publisher.finishTest(true);
        publisher.waitForPublish();
        System.out.println("Published test " + publisher.getTestSession().getManagerTestId());
    }
}
