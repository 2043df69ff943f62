import java.util.Date;
import java.util.Random;

class gRandom {
	protected Random internal = new Random(new Date().getTime());

	public gRandom() {}

	public int next(int max)
	{
		int next = internal.nextInt();
		if (next < 0)
			next = -(next + 1);
		
		// scale the non-negative value down by Integer.MAX_VALUE / max
		return next / (Integer.MAX_VALUE / max);
	}
}
