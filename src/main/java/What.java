/**
 * Prints a three-line identification text to standard output, each line starting with the @(#)
 * marker.
 */
public class What
{
	public static void main(String[] args)
    {
        System.out.println("@(#)/repo/cpp.sub.2/control/control_dm/csu_server_jvm_lm csus jvm\n" +
                           "@(#)" + "CXC1721553 R120E02 2023-03-20 12:06:02 CET 0a78c805-c7932974-3e1a" + "\n" +
                           "@(#)" + "git-rev:5374edf79c42b37e2fa6fa03bc13bcab8025e930");
    }
}
