package ec2server;

import org.junit.rules.ExternalResource;

/** Runs the EC2 stand-in server for one test and points the app's aws.ec2.endpoint setting at it. */
public class Ec2ServerRule extends ExternalResource {

    private Ec2Server server;

    @Override
    protected void before() throws Throwable {
        server = new Ec2Server(0);
        server.start();
        System.setProperty("aws.ec2.endpoint", server.getEndpoint());
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty("aws.ec2.endpoint");
    }

    public Ec2Server server() {
        return server;
    }
}
