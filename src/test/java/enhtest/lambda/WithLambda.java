package enhtest.lambda;

/** Holds an invokedynamic constant (tag 18), which the enhancer refuses. */
public class WithLambda
{
    public static Runnable task()
    {
        return () -> { };
    }
}
