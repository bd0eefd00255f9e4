import com.vallevel.thirdparty.tata.wds.WdsDataFetcher;

/** Fetches and prints the WDS data for each MSISDN given on the command line. */
public class FetchWdsData {

	public static void main(String[] args) throws Exception {
		WdsDataFetcher fetcher = WdsDataFetcher.getInstance();
		for (String msisdn : args) {
			System.out.println(msisdn + ": " + fetcher.getWdsData(msisdn));
		}
	}
}
